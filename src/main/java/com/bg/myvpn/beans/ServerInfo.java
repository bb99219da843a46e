/*
 * Plain holder of one VPN server's id, name, address and location.
 */
package com.bg.myvpn.beans;

public class ServerInfo {
	public int id;
	public String name;
	public String ip;
	public String host;
	public String country;
	public String city;
}
