/*
 * Logged-in account row in the user table. userId, nickName and icon have getters only, so a User
 * with them set has to be built by something that writes fields directly, as AppTest does with
 * Gson.
 */
package com.neusoft.app.bandao.entity;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "user")
public class User {
    private int id;
    private String userId;
    private String userName;
    private String password;
    private String nickName;
    private String icon;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickName;
    }

    public String getIcon() {
        return icon;
    }
}
