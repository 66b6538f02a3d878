/*
 * Holds one call or message record as public fields, with equality decided by phone number alone.
 */
package com.telnono.flashlight.model;

import java.sql.Date;

public class IncomingCallModel {

	public int id;
	public String name;
	public String sort;//拼音排序
	public String thread_id;
	public String msg_snippet;
	public String msg_count;
	public String msgtime;
	public String mail;
	public Date date;
	public int type;
	public String msg_type;
	public String address;
	public String phonenumber;
	public String read;
	public String lasttime;
	public String state;
	public int st;
	public String callTime;
	public String contactphone;
	

	public void toStringMsg() {

		System.out.println("name = " + name + "---phonenumber=" + phonenumber+"---sort="+sort);

	}

	/**
	 * Two models are equal when their phonenumber strings match, whatever the other fields hold;
	 * the argument's phonenumber must be non-null or this throws, and non-model objects fall back
	 * to identity.
	 */
	@Override
	public boolean equals(Object o) {

		if (o instanceof IncomingCallModel) {
			IncomingCallModel k = (IncomingCallModel) o;
			return k.phonenumber.equals(phonenumber);
		} else {
			return super.equals(o);
		}
	}

}
