/*
 * Wraps a command given as an array of string tokens.
 */
package com.dalrotor.funnyfish2;

public class BlaCommandMessage {
	public String[] command;

	public BlaCommandMessage(String[] _command) {
		command = _command;
	}
}
