package cn.lorreno.babypic.civil.data;

import java.io.Serializable;
import java.util.List;

/**
 * One posted thread. type 0 is pictures, 1 a weekly album; time is in Unix seconds. thumbs are picture
 * URIs (file:// before sending, the server's URLs after). sendingState is local: 0 none, 1 sending,
 * 2 sent, 3 failed.
 */
public class ThreadInfoDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	private long threadId;
	private long babyId;
	private int type;
	private long time;
	private String title;
	private List<String> thumbs;
	private int sendingState;

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public long getBabyId() {
		return babyId;
	}

	public void setBabyId(long babyId) {
		this.babyId = babyId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getThumbs() {
		return thumbs;
	}

	public void setThumbs(List<String> thumbs) {
		this.thumbs = thumbs;
	}

	public int getSendingState() {
		return sendingState;
	}

	public void setSendingState(int sendingState) {
		this.sendingState = sendingState;
	}
}
