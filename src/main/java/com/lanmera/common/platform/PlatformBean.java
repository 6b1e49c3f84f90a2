/*
 * Holds mutable values for one player session: server and role details, payment amount and
 * callback, openId and token, several message strings, and the Android Intent and Configuration.
 * Each field has a plain getter and setter with no validation or synchronization. String fields
 * start as empty strings, numbers start at zero, the float-button flag starts at true, and the
 * Intent and Configuration start at null.
 */
package com.lanmera.common.platform;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * 这个里面封装了用户信息
 *
 */
public class PlatformBean {

	/** 游戏区id */
	private String serverId = "";

	/** 支付金额 */
	private int payAmount = 0;

	/** 支付回调 */
	private String callback = "";

	/** 玩家等级 */
	private String grade = "";

	/** 角色id */
	private String roleId = "";

	/** 角色名字 */
	private String roleName = "";

	/** 区名 */
	private String serverName = "";

	/** 漂浮按钮 */
	private boolean floatButton = true;

	/** 角色等级 */
	private int roleLevel = 0;

	/** json 参数 */
	private String jsonParam = "";

	/** 验证消息 */
	private String verifyMsg = "";

	/** 创建角色消息 */
	private String createPlayerMsg = "";

	/** 提交游戏数据 */
	private String submitGameData = "";

	/** intent */
	private Intent intent = null;
	
	/** 配置 */
	private Configuration configuration = null;
	
	/** 用户id */
	private String openId = "";
	
	/** token */
	private String token = "";
	
	/**
	 * Returns the callback exactly as last stored; it stays the empty default until setCallback
	 * runs.
	 */
	public String getCallback() {
		return callback;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public String getCreatePlayerMsg() {
		return createPlayerMsg;
	}

	public String getGrade() {
		return grade;
	}

	/**
	 * Returns null until setIntent is called, so callers must check for null before using the
	 * Intent.
	 */
	public Intent getIntent() {
		return intent;
	}

	public String getJsonParam() {
		return jsonParam;
	}
	
	public String getOpenId() {
		return openId;
	}

	/**
	 * Nothing checks the range, so a zero or negative amount passed to setPayAmount comes back
	 * unchanged.
	 */
	public int getPayAmount() {
		return payAmount;
	}

	public String getRoleId() {
		return roleId;
	}

	public int getRoleLevel() {
		return roleLevel;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getServerId() {
		return serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public String getSubmitGameData() {
		return submitGameData;
	}

	public String getToken() {
		return token;
	}

	public String getVerifyMsg() {
		return verifyMsg;
	}

	/**
	 * Defaults to true, so the flag reads as enabled unless setFloatButton(false) is called.
	 */
	public boolean isFloatButton() {
		return floatButton;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setCreatePlayerMsg(String createPlayerMsg) {
		this.createPlayerMsg = createPlayerMsg;
	}

	public void setFloatButton(boolean floatButton) {
		this.floatButton = floatButton;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	/**
	 * Stores the reference it is given, so later changes to that Intent object are seen through
	 * getIntent.
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setJsonParam(String jsonParam) {
		this.jsonParam = jsonParam;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setPayAmount(int payAmount) {
		this.payAmount = payAmount;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleLevel(int roleLevel) {
		this.roleLevel = roleLevel;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Setters store their argument as given, so passing null replaces the empty-string default and
	 * the matching getter then returns null.
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setSubmitGameData(String submitGameData) {
		this.submitGameData = submitGameData;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setVerifyMsg(String verifyMsg) {
		this.verifyMsg = verifyMsg;
	}
}
