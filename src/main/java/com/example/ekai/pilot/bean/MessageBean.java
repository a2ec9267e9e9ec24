/*
 * Holds one message: its text, index, send time as a string, unread-user data and whether it
 * belongs to a group user. Access is only through plain getters and setters, with no checks.
 */
package com.example.ekai.pilot.bean;

public class MessageBean {
    private String m_message;
    private String midx;
    private String sendtime;
    /**
     * Typed Object, so any value can be stored here, and callers must cast it when they read it.
     */
    private Object users_not_read;
    private boolean isGroupUser = false;

    public boolean isGroupUser() {
        return isGroupUser;
    }

    public void setGroupUser(boolean groupUser) {
        isGroupUser = groupUser;
    }

    public String getMidx() {
        return midx;
    }

    public void setMidx(String midx) {
        this.midx = midx;
    }

    public String getM_message() {
        return m_message;
    }

    public void setM_message(String m_message) {
        this.m_message = m_message;
    }

    public String getSendtime() {
        return sendtime;
    }

    public void setSendtime(String sendtime) {
        this.sendtime = sendtime;
    }

    public Object getUsers_not_read() {
        return users_not_read;
    }

    public void setUsers_not_read(Object users_not_read) {
        this.users_not_read = users_not_read;
    }
}
