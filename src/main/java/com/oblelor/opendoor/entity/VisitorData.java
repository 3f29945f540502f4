/*
 * Binds a visitor response: code, state, visit_num, visit_state and the list of visit entries.
 */
package com.oblelor.opendoor.entity;

import java.util.List;

public class VisitorData {

    public int code;
    public int state;
    public List<VisitorDataDetail> visit_data;
    public int visit_num;
    public int visit_state;
}
