/*
 * Plain holder of an account's credentials, contact, status, plan and validity, as text and Date.
 */
package com.bg.myvpn.beans;

import java.util.Date;

public class UserInfo {
	public String userName;
	public String password;
	public String email;
	public String status;
	public String subscription;
	public String validto;
	public String ipAddress;
	public String plancode;
	public Date dateValidTo;
}
