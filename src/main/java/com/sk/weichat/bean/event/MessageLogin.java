package com.sk.weichat.bean.event;

/**
 * 登录完成，登录页面收到后关闭
 */
public class MessageLogin {
}
