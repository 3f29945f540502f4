/*
 * One visit entry holding a visitor's time and phone as strings; the fields are public and also
 * exposed through getters and setters.
 */
package com.oblelor.opendoor.entity;

public class VisitorDataDetail {
    public String getVisitor_time() {
        return visitor_time;
    }

    public void setVisitor_time(String visitor_time) {
        this.visitor_time = visitor_time;
    }

    public String getVisitor_phone() {
        return visitor_phone;
    }

    public void setVisitor_phone(String visitor_phone) {
        this.visitor_phone = visitor_phone;
    }

    public String visitor_time;
    public String visitor_phone;

}
