/*
 * Plain holder of one plan: id, code, name, link and price.
 */
package com.bg.myvpn.beans;

public class Subscription {
	public int id;
	public String code;
	public String name;
	public String link;
	public double price;
}
