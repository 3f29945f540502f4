/*
 * Callback run when a span is clicked; it receives an int position.
 */
package com.oblelor.opendoor.entity;

public interface ISpanClick {
	void onClick(int position);
}
