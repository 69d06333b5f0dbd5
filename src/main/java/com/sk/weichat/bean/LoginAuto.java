/*
 * Holds the settings block with friend-verification and multiple-device values as plain ints.
 */
package com.sk.weichat.bean;

public class LoginAuto {
    public static class Settings {
        public int friendsVerify;
        public int multipleDevices;
    }
}
