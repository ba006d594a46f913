package com.landeto.mobileiatlasvos.service.iatlas;

import com.landeto.mobileiatlasvos.service.seg.RoleEnum;

import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Client representation of data returned by the iATLAS API.
 * <p>
 * Sessions are generated when a user logs into iATLAS.
 * 
 */
public class SessionVO extends VObase {
	// ===============================================================================================================
	/**
	 * Time zone identification of the user's current login context
	 */
	private DateTimeZone dateTimeZone;
	/**
	 * Flag denoting whether the external system's user should be logged out before being logged into iATLAS
	 */
	private Boolean forceLogin;
	/**
	 * The duration of the user's login
	 */
	private Long maxLoginLifetime;
	/**
	 * The user's password associated with the session
	 */
	private String password;
	/**
	 * Product identifier of the workbook this user is logging into
	 */
	private String productKey;
	/**
	 * Roles for the users login
	 */
	private List<RoleEnum> roles;
	/**
	 * Grade of the school the user is logging into
	 */
	private String schoolGrade;
	/**
	 * The url the session was initiated from
	 */
	private String sessionURL;
	/**
	 * System the user logged into as an integrator identifier
	 */
	private String source;
	/**
	 * Vo representing the User 
	 */
	private UserVO user;
	/**
	 * Username used for login to system 
	 */
	private String username;
	
	public DateTimeZone getDateTimeZone() {
		return dateTimeZone;
	}

	public void setDateTimeZone(DateTimeZone dateTimeZone) {
		this.dateTimeZone = dateTimeZone;
	}

	public Boolean getForceLogin() {
		return forceLogin;
	}

	public void setForceLogin(Boolean forceLogin) {
		this.forceLogin = forceLogin;
	}

	public Long getMaxLoginLifetime() {
		return maxLoginLifetime;
	}

	public void setMaxLoginLifetime(Long maxLoginLifetime) {
		this.maxLoginLifetime = maxLoginLifetime;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public List<RoleEnum> getRoles() {
		return roles;
	}

	public void setRoles(List<RoleEnum> roles) {
		this.roles = roles;
	}

	public String getSchoolGrade() {
		return schoolGrade;
	}

	public void setSchoolGrade(String schoolGrade) {
		this.schoolGrade = schoolGrade;
	}

	/**
	 * The session ID is stored in the inherited id field, not in a field of its own.
	 */
	public String getSessionID() {
		return this.id;
	}

	public void setSessionID(String sessionID) {
		this.id = sessionID;
	}

	public String getSessionURL() {
		return sessionURL;
	}

	public void setSessionURL(String sessionURL) {
		this.sessionURL = sessionURL;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public UserVO getUser() {
		return user;
	}

	public void setUser(UserVO user) {
		this.user = user;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// the password is masked so it never ends up in logs
		return "SessionVO [dateTimeZone=" + dateTimeZone + ", forceLogin=" + forceLogin + ", maxLoginLifetime="
				+ maxLoginLifetime + ", password=" + (password == null ? null : "****") + ", productKey=" + productKey + ", roles=" + roles
				+ ", schoolGrade=" + schoolGrade + ", sessionURL=" + sessionURL + ", source=" + source + ", user="
				+ user + ", username=" + username + ", id=" + id + ", sequence=" + sequence + "]";
	}

	/**
	 * Every field is hashed, the password included, so two sessions are equal only if their
	 * credentials also match. Keep this in step with equals when fields are added.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeding with the superclass hash folds id and any other fields of VObase into the
		// result, to match the super.equals call in equals.
		int result = super.hashCode();
		result = prime * result + ((dateTimeZone == null) ? 0 : dateTimeZone.hashCode());
		result = prime * result + ((forceLogin == null) ? 0 : forceLogin.hashCode());
		result = prime * result + ((maxLoginLifetime == null) ? 0 : maxLoginLifetime.hashCode());
		// The password is hashed even though toString masks it. Equality checks and hash-based
		// lookups still depend on the raw value.
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((productKey == null) ? 0 : productKey.hashCode());
		result = prime * result + ((roles == null) ? 0 : roles.hashCode());
		result = prime * result + ((schoolGrade == null) ? 0 : schoolGrade.hashCode());
		result = prime * result + ((sessionURL == null) ? 0 : sessionURL.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// VObase decides first. Its result has to cover a null obj, because the getClass check
		// below dereferences obj without its own null test.
		if (!super.equals(obj))
			return false;
		// The exact class must match rather than instanceof, so a subclass instance is never equal
		// to a SessionVO, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		SessionVO other = (SessionVO) obj;
		if (dateTimeZone == null) {
			if (other.dateTimeZone != null)
				return false;
		} else if (!dateTimeZone.equals(other.dateTimeZone))
			return false;
		if (forceLogin == null) {
			if (other.forceLogin != null)
				return false;
		} else if (!forceLogin.equals(other.forceLogin))
			return false;
		if (maxLoginLifetime == null) {
			if (other.maxLoginLifetime != null)
				return false;
		} else if (!maxLoginLifetime.equals(other.maxLoginLifetime))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (productKey == null) {
			if (other.productKey != null)
				return false;
		} else if (!productKey.equals(other.productKey))
			return false;
		if (roles == null) {
			if (other.roles != null)
				return false;
		} else if (!roles.equals(other.roles))
			return false;
		if (schoolGrade == null) {
			if (other.schoolGrade != null)
				return false;
		} else if (!schoolGrade.equals(other.schoolGrade))
			return false;
		if (sessionURL == null) {
			if (other.sessionURL != null)
				return false;
		} else if (!sessionURL.equals(other.sessionURL))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

}
