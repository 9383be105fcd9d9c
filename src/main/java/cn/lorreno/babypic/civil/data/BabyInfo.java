package cn.lorreno.babypic.civil.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One baby's profile, filled by Gson from the server and from the cached "babylist" JSON.
 * headpicdata is a Base64 JPEG sent with a create or edit, or null.
 */
public class BabyInfo {
	private long babyId;
	private String name;
	private String nickname;
	private int gender;
	private int yearOfAnimal;
	private String birthday;
	private String headUrl;
	private String headpicdata;

	public long getBabyId() {
		return babyId;
	}

	public void setBabyId(long babyId) {
		this.babyId = babyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getYearOfAnimal() {
		return yearOfAnimal;
	}

	public void setYearOfAnimal(int yearOfAnimal) {
		this.yearOfAnimal = yearOfAnimal;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getHeadpicdata() {
		return headpicdata;
	}

	public void setHeadpicdata(String headpicdata) {
		this.headpicdata = headpicdata;
	}

	/**
	 * The birthday ("yyyy-MM-dd", local midnight) as Unix seconds; -1 when it is empty or not a date.
	 */
	public long getBirthdaySeconds() {
		if (birthday == null || birthday.isEmpty())
			return -1;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			return format.parse(birthday).getTime() / 1000;
		} catch (ParseException e) {
			return -1;
		}
	}
}
