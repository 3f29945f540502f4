/*
 * One repair entry: id, content, creation time, state and three image strings.
 */
package com.oblelor.opendoor.entity;

public class RepairDataDetail {
    public String repair_id;
    public String content;
    public String create_time;
    public String state;
    public String image1;
    public String image2;
    public String image3;
}
