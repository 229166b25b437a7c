/*
 * Base fragment that logs each lifecycle step under a tag set with setTag and keeps its own root
 * view. Subclasses must call setView with their inflated layout before findViewById or getView is
 * used, since both read that stored view. The helpers for starting activities assume the host is
 * MainActivity and apply a slide or fade enter animation.
 */
package kr.co.dorlavio.alexplus.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.L;

public class BaseFragment extends Fragment {
    private String TAG;
    private View view;

    public void setTag(String tag) {
        this.TAG = tag;
    }

    protected void setView(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        // Returns the view given to setView, not the one the fragment framework tracks; it is null
        // until setView is called.
        return this.view;
    }

    protected View findViewById(int targetViewId) {
        // Throws a NullPointerException if called before setView.
        return this.view.findViewById(targetViewId);
    }

    protected MainActivity getMyActivity() {
        // Casts the host to MainActivity, so a fragment hosted elsewhere fails here with
        // ClassCastException.
        return (MainActivity) getActivity();
    }

    protected void startActivityWithAnimationSlideIn(Class<?> destClass) {
        Intent intent = new Intent(getMyActivity(), destClass);
        startActivity(intent);
        // An exit animation of 0 leaves the host activity without an exit transition while the new
        // screen slides in.
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, 0);
    }

    protected void startActivityWithAnimationSlideIn(Intent intent) {
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, 0);
    }

    protected void startActivityWithAnimationFadeIn(Class<?> destClass) {
        Intent intent = new Intent(getMyActivity(), destClass);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        L.v("chalifecycle", TAG, "onAttach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.v("chalifecycle", TAG, "onCreate()");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        L.v("chalifecycle", TAG, "onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.v("chalifecycle", TAG, "onActivityCreated()");
    }

    @Override
    public void onStart() {
        super.onStart();
        L.v("chalifecycle", TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        L.v("chalifecycle", TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        L.v("chalifecycle", TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        L.v("chalifecycle", TAG, "onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.v("chalifecycle", TAG, "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.v("chalifecycle", TAG, "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        L.v("chalifecycle", TAG, "onDetach()");
    }
}
