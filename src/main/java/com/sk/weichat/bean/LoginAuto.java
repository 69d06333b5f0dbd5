package com.sk.weichat.bean;

public class LoginAuto {
    /**
     * 用户的设置，登录时由服务器下发，原样保存
     */
    public static class Settings {
        private int friendsVerify;
        private int multipleDevices;

        public int getFriendsVerify() {
            return friendsVerify;
        }

        public void setFriendsVerify(int friendsVerify) {
            this.friendsVerify = friendsVerify;
        }

        public int getMultipleDevices() {
            return multipleDevices;
        }

        public void setMultipleDevices(int multipleDevices) {
            this.multipleDevices = multipleDevices;
        }
    }
}
