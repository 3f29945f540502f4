/*
 * Binds a repair-list response: an int code and state plus the list of repair entries.
 */
package com.oblelor.opendoor.entity;

import java.util.List;

public class RepairData {
    public int code;
    public List<RepairDataDetail> data;
    public int state;
}
