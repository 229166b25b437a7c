/*
 * Holds one mission's fields as Gson reads them from the server, plus a local success flag set by
 * the app; its getters and setters only store and return values, and toString prints every field
 * for logs.
 */
package kr.co.dorlavio.alexplus.model;

import com.google.gson.annotations.SerializedName;

/**
 * One mission of a program day. Gson fills it from the server's mission list.
 */
public class Mission {

    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("day")
    private int day;
    /**
     * The server's display_order lands in order.
     */
    @SerializedName("display_order")
    private int order;
    @SerializedName("program_code")
    private int programCode;
    /**
     * transient keeps Gson from reading or writing it, so a mission fresh from the server is
     * unsuccessful until setSuccess(true) is called.
     */
    private transient boolean success;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getProgramCode() {
        return programCode;
    }

    public void setProgramCode(int programCode) {
        this.programCode = programCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "Mission{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", day=" + day +
                ", order=" + order +
                ", programCode=" + programCode +
                ", success=" + success +
                '}';
    }
}
