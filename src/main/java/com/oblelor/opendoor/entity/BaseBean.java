/*
 * Empty serializable base; the fixed version id 1 keeps the stream id stable when the class
 * changes.
 */
package com.oblelor.opendoor.entity;

import java.io.Serializable;

public class BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
