package kr.co.dorlavio.alexplus.model;

/**
 * The account as the sign-up form and the server describe it. The device address is never part
 * of these, so it stays null and SharedPrefs.setUser leaves the stored address alone.
 */
public class User {

    private String email;
    private String password;
    private String gender;
    private String birthDay;
    private String name;
    private String signUpDate;
    private String deviceAddress;

    public User(String email, String password, String gender, String birthDay, String name, String signUpDate) {
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.birthDay = birthDay;
        this.name = name;
        this.signUpDate = signUpDate;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getName() {
        return name;
    }

    public String getSignUpDate() {
        return signUpDate;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
