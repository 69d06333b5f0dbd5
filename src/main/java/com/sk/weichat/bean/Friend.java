/*
 * A User kept as a friend; it adds nothing to User's id and nickname.
 */
package com.sk.weichat.bean;

public class Friend extends User {
}
