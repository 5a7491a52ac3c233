/*
 * Declares passing android.os.Message objects by integer id, in both directions.
 */
package com.lanralio.freebee.fragments;

import android.os.Message;

public interface IFragmentInteraction {

	public void send(int id, Message msg);
	public Message get(int id);
}
