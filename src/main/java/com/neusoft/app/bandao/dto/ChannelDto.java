/*
 * One report channel: its name, its page url, and the dosubmit and forward values sent along when
 * that page is posted.
 */
package com.neusoft.app.bandao.dto;

/**
 * 爆料频道
 */
public class ChannelDto {
	private String name;
	private String url;
	private String dosubmit;
	private String forward;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getDosubmit() {
		return dosubmit;
	}

	public String getForward() {
		return forward;
	}
}
