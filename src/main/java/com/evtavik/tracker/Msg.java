/*
 * Holds one message: sender login, user and message ids, the time it was sent, and that time
 * already formatted as text in data.
 */
package com.evtavik.tracker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Msg{
	long id;
	int UserId;
	String Login;
	String data;
	int MsgId;
	Date d;
	String message;
	public Msg (String login, Date d, String msg,int msgid, int userid, long id){
		this.id = id;
		message = msg; Login = login; this.d= d; MsgId = msgid; UserId = userid;
		// Formatted once, in the default time zone, as year-month-day hour:minute:second.
		data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}
	/**
	 * Copies the references, so the copy shares the same Date object as msg.
	 */
	public Msg(Msg msg) {
		id = msg.id; message = msg.message; Login = msg.Login; d = msg.d; MsgId = msg.MsgId; UserId = msg.UserId;
		data = msg.data;
	}		
}
