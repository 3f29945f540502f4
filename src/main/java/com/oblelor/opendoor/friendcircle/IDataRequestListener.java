/*
 * Success-only callback; the result arrives as an untyped Object.
 */
package com.oblelor.opendoor.friendcircle;

public interface IDataRequestListener {
    void loadSuccess(Object object);
}
