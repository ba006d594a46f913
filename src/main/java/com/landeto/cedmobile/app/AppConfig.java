/*
 * Static facade over the app's persisted settings and session values. Each public accessor
 * forwards to the private ApplicationPreferences class. That class stores username, server user ID
 * and password in a SecureStorage under a fixed alias, and everything else in a private
 * SharedPreferences file. Both stores are reached through App.getContext, so the application
 * context must be set before any accessor runs. Setters commit synchronously, and getters fall
 * back to fixed defaults when a key is absent, while the development and analytics flags are
 * constants.
 */
package com.landeto.cedmobile.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.landeto.cedmobile.controller.exceptions.SecureStorageException;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.util.SecureStorage;
import com.landeto.cedmobile.view.fragment.bookbag.BookListFragment;
import com.landeto.mobileiatlasvos.service.seg.BaseRoleEnum;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class AppConfig
{
	private static final String LOG_TAG = "AppConfig";
	/**
	 * Alias for every SecureStorage read and write; clearSensitiveData uses the same alias so it
	 * removes the same entries.
	 */
	private static final String ALIAS = "com.landeto.cedmobile";
	/**
	 * Filled by the first getAssetsDir call that gets a directory back.
	 */
	private static File externalStorageDir;
	
	public enum AuthenticationTypes {
		NATIVE("native"),
		SSO("sso");
		private String value;
		AuthenticationTypes(String v) {
			this.value = v;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Upper-cased role names, the same strings getSessionRoleType returns.
	 */
	public static String ROLE_STUDENT = ApplicationPreferences.STUDENT;
	public static String ROLE_TEACHER = ApplicationPreferences.TEACHER;

	/****************************
	 * Public Properties
	 ***************************/

	public static File getBookbagJsonCacheDir() {
		// Lives in internal app storage, unlike getAssetsDir, which points at external storage.
		return App.getContext().getFilesDir();
	}

	public static File getAssetsDir() {
		// getExternalFilesDir can return null when external storage is unavailable; in that case
		// nothing is cached and the next call asks again.
		if (AppConfig.externalStorageDir == null) {
			AppConfig.externalStorageDir = App.getContext().getExternalFilesDir(null);
		}
		return externalStorageDir;
	}
	
	public static Environment getEnvironment() {
		return ApplicationPreferences.getEnvironment();
	}

	public static void setEnvironment(Environment env) {
		ApplicationPreferences.setEnvironment(env);
	}
	
	public static String getLastUser() {
		return ApplicationPreferences.getLastUser();
	}

	/**
	 * Throws when SecureStorage cannot store the value; setServerUserID and setUserPassword behave
	 * the same way.
	 */
	public static void setLastUser(String lastUser) throws SecureStorageException {
		ApplicationPreferences.setLastUser(lastUser);
	}

	public static String getServerUserID() {
		return ApplicationPreferences.getServerUserID();
	}

	public static void setServerUserID(String serverUserID) throws SecureStorageException {
		ApplicationPreferences.setServerUserID(serverUserID);
	}

	public static String getUserFamilyName() {
		return ApplicationPreferences.getUserFamilyName();
	}

	public static void setUserFamilyName(String value) {
		ApplicationPreferences.setUserFamilyName(value);
	}

	public static String getUserGivenName() {
		return ApplicationPreferences.getUserGivenName();
	}

	public static void setUserGivenName(String value) {
		ApplicationPreferences.setUserGivenName(value);
	}

	public static String getUserPassword() {
		return ApplicationPreferences.getUserPassword();
	}

	public static void setUserPassword(String password) throws SecureStorageException {
		ApplicationPreferences.setUserPassword(password);
	}

	/**
	 * Removes username, password and server user ID from SecureStorage; SharedPreferences values
	 * such as names and session role stay in place.
	 */
	public static void clearSensitiveData() {
		ApplicationPreferences.clearSensitiveData();
	}

	/**
	 * Returns the stored LayoutManagerType name, or LINEAR_LAYOUT_MANAGER when none was saved.
	 */
	public static String getCourseMode() {
		return ApplicationPreferences.getCourseMode();
	}

	public static void setCourseMode(BookListFragment.LayoutManagerType courseMode) {
		ApplicationPreferences.setCourseMode(courseMode);
	}

	/**
	 * Returns 0 when nothing was saved.
	 */
	public static long getNotificationLastModified() {
		return ApplicationPreferences.getLastNotification();
	}

	public static void setNotificationLastModified(long lastModified) {
		ApplicationPreferences.setLastNotification(lastModified);
	}

	/**
	 * Returns true when nothing was saved.
	 */
	public static boolean getNotificationRead() {
		return ApplicationPreferences.getHasNotificationBeenRead();
	}

	public static void setNotificationRead(boolean isRead) {
		ApplicationPreferences.setHasNotificationBeenRead(isRead);
	}

	public static boolean getReportBooksNotAvailable() {
		return ApplicationPreferences.getReportBooksNotAvailable();
	}

	public static void setReportBooksNotAvailable(boolean reportBooks) {
		ApplicationPreferences.setReportBooksNotAvailable(reportBooks);
	}

	public static boolean getFirstLaunch() {return ApplicationPreferences.getFirstLaunch();}

	public static void setFirstLaunch(boolean firstLaunch) {ApplicationPreferences.setFirstLaunch(firstLaunch);}

	public static AuthenticationTypes getAuthenticationType() {
		return ApplicationPreferences.getAuthenticationType();
	}

	public static void setAuthenticationType(AuthenticationTypes type) {
		ApplicationPreferences.setAuthenticationType(type);
	}

	public static int getTextSize() {
		return ApplicationPreferences.getTextSize();
	}

	public static void setTextSize(int textSize) {
		ApplicationPreferences.setTextSize(textSize);
	}

	/**
	 * Always returns one of the two upper-case role strings, never the raw stored value.
	 */
	public static String getSessionRoleType() {
		return ApplicationPreferences.getSessionRoleType();
	}

	public static boolean getLoginError() {
		return ApplicationPreferences.getLoginErrorExists();
	}

	public static void setLoginError(boolean error) {
		ApplicationPreferences.setLoginErrorExists(error);
	}

	public static void setSessionRoleType(String role) {
		ApplicationPreferences.setSessionRoleType(role);
	}

	/**
	 * Determines if the current session is being processed from a Teacher view.
	 *
	 * @return boolean True if role type from teacher, false otherwise.
	 */
	public static boolean isTeacherRole() {
	    // getSessionRoleType never returns null and yields the same upper-cased teacher string, so
	    // this comparison is exact. Any stored role containing the teacher name in any letter case
	    // counts as teacher.
	    return AppConfig.getSessionRoleType().equals(BaseRoleEnum.TEACHER.getName().toUpperCase());
	}

	/**
	 * Determines if the current session is being processed from a Student view.
	 *
	 * @return boolean True if role type from student, false otherwise.
	 */
	public static boolean isStudentRole() { return !isTeacherRole(); }

	/**
	 * Follows developmentMode, so it is false while developmentMode returns false.
	 */
	public static boolean bePedantic() {
		// Determines whether we should fail basically whenever anything is broken/unknown.
		return developmentMode();
	}

	public static boolean crashReportingIsEnabled() {
		// Determines whether we should send crash reports
		return !developmentMode();
	}

	/**
	 * Fixed to false; bePedantic and crashReportingIsEnabled both derive from it, so crash
	 * reporting is on.
	 */
	public static boolean developmentMode() {
		return false;
	}
    /**
     * Fixed to true, so App.onCreate starts the analytics tracker on every launch.
     */
    public static boolean shouldCollectAnalytics() {
        return true;
    }

    /**
	 * ApplicationPreferences is a private class that contains key-value application preferences storage
	 * and retrieval methods.
	 *
	 */
	private static class ApplicationPreferences {

		/**
		 * Upper-cased once so stored role strings, upper-cased on read, can be matched against
		 * them.
		 */
		private static final String
				STUDENT = BaseRoleEnum.STUDENT.getName().toUpperCase(),
				TEACHER = BaseRoleEnum.TEACHER.getName().toUpperCase();

		// Preference key-value names
		private static final String
				PREFS_NAME = "ApplicationPreferences",
				KEY_USERNAME = "USERNAME",
				KEY_SERVER_USERNAME_ID = "KEY_SERVER_USERNAME_ID",
				KEY_FAMILY_NAME = "FAMILY_NAME",
				KEY_GIVEN_NAME = "GIVEN_NAME",
				KEY_PASSWORD = "PASSWORD",
				SETTING_COURSE_MODE = "COURSE_MODE",
				KEY_ENVIRONMENT = "ENVIRONMENT",
				KEY_AUTH_TYPE = "AUTH_TYPE",
                LAST_NOTIFICATION = "LAST_NOTIFICATION",
                NOTIFICATION_READ = "NOTIFICATION_READ",
                REPORT_BOOKS_NOT_AVAILABLE = "REPORT_BOOKS_NOT_AVAILABLE",
				KEY_FIRSTLAUNCH = "FIRSTLAUNCH",
				KEY_TEXT_SIZE = "TEXT_SIZE",
				KEY_USER_ROLE = "USER_ROLE",
				SESSION_ROLE_TYPE = "SESSION_ROLE_TYPE",
				SESSION_ERROR_STATE = "SESSION_ERROR_STATE";

		// Private log tag
		private static final String LOG_TAG = "ApplicationPreferences";

		private static SharedPreferences getSharedPreferences() {
			// Android returns the same SharedPreferences instance for a given name within a
			// process, so all getters and setters here share one in-memory copy.
			return App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE );
		}

		private static void setLastUser(final String lastUser) throws SecureStorageException {
			// Both checked failures print a stack trace and are rethrown as SecureStorageException
			// with the value in the message and the original as cause.
			try {
				SecureStorage.defaultStorage(ALIAS, App.getContext()).store(lastUser, KEY_USERNAME);
			} catch ( GeneralSecurityException e ) {
				e.printStackTrace();
				throw new SecureStorageException("Error storing username: " + lastUser, e);
			}catch (IOException e) {
				e.printStackTrace();
				throw new SecureStorageException("Error storing username: " + lastUser, e);
			}
		}

		private static String getLastUser() {
			// Each call builds a SecureStorage handle for the same alias and reads the entry
			// through it.
			return SecureStorage.defaultStorage(ALIAS, App.getContext()).retrieveValue(KEY_USERNAME);
		}

		private static void setServerUserID(final String serverUserID) throws SecureStorageException {
			try {
				SecureStorage.defaultStorage(ALIAS, App.getContext()).store(serverUserID, KEY_SERVER_USERNAME_ID);
			} catch ( GeneralSecurityException e ) {
				e.printStackTrace();
				throw new SecureStorageException("Error storing serverUserID: " + serverUserID, e);
			}catch (IOException e) {
				e.printStackTrace();
				throw new SecureStorageException("Error storing serverUserID: " + serverUserID, e);
			}
		}

		private static String getServerUserID() {
			return SecureStorage.defaultStorage(ALIAS, App.getContext()).retrieveValue(KEY_SERVER_USERNAME_ID);
		}

		private static String getUserGivenName() {
			SharedPreferences prefs = getSharedPreferences();
			// Returns null when no name was saved.
			return prefs.getString(KEY_GIVEN_NAME, null);
		}

		private static void setUserGivenName(final String name) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putString( KEY_GIVEN_NAME, name);
			// commit writes synchronously on the calling thread, so the value is on disk when the
			// method returns; the other setters do the same.
			prefs.commit();
		}

		private static String getUserFamilyName() {
			SharedPreferences prefs = getSharedPreferences( );
			return prefs.getString(KEY_FAMILY_NAME, null);
		}

		private static void setUserFamilyName(final String name) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putString(KEY_FAMILY_NAME, name);
			prefs.commit();
		}

		private static String getUserPassword() {
			return SecureStorage.defaultStorage(ALIAS, App.getContext()).retrieveValue(KEY_PASSWORD);
		}

		private static void setUserPassword(final String password) throws SecureStorageException {
			try {
				SecureStorage.defaultStorage(ALIAS, App.getContext()).store(password, KEY_PASSWORD);
			} catch ( GeneralSecurityException e ) {
				e.printStackTrace();
				// Unlike the username and server ID setters, the message leaves out the stored
				// value.
				throw new SecureStorageException("Error storing password", e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new SecureStorageException("Error storing password", e);
			}
		}

		/**
		 * Removes any security related information or persisted data from the
		 * current device.
		 *
		 */
		public static void clearSensitiveData() {
			SecureStorage storage = SecureStorage.defaultStorage(ALIAS, App.getContext());
			storage.removeValue(KEY_USERNAME);
			storage.removeValue(KEY_PASSWORD);
			storage.removeValue(KEY_SERVER_USERNAME_ID);
		}

		private static String getCourseMode() {
			SharedPreferences prefs = getSharedPreferences( );
			return prefs.getString( SETTING_COURSE_MODE, BookListFragment.LayoutManagerType.LINEAR_LAYOUT_MANAGER.name());
		}

		private static void setCourseMode(final BookListFragment.LayoutManagerType courseMode) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putString( SETTING_COURSE_MODE, courseMode.name() );
			prefs.commit();
		}

		private static long getLastNotification() {
			SharedPreferences prefs = getSharedPreferences();
			return prefs.getLong(LAST_NOTIFICATION, 0);
		}

		private static void setLastNotification(final long lastModifiedDate ){
			SharedPreferences.Editor prefs = getEditor();
			prefs.putLong(LAST_NOTIFICATION, lastModifiedDate);
			prefs.commit();
		}

		private static void setHasNotificationBeenRead(final boolean isRead) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putBoolean(NOTIFICATION_READ,isRead);
			prefs.commit();
		}

		private static boolean getHasNotificationBeenRead() {
			SharedPreferences prefs = getSharedPreferences();
			// Defaults to true, so with nothing stored the notification counts as already read.
			return prefs.getBoolean(NOTIFICATION_READ, true);
		}

		private static boolean getReportBooksNotAvailable() {
			SharedPreferences prefs = getSharedPreferences();
			// Defaults to true when nothing was saved.
			return prefs.getBoolean(REPORT_BOOKS_NOT_AVAILABLE, true);
		}

		private static void setReportBooksNotAvailable(final boolean reportBooks) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putBoolean(REPORT_BOOKS_NOT_AVAILABLE,reportBooks);
			prefs.commit();
		}

		private static void setFirstLaunch(final boolean firstLaunch) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putBoolean(KEY_FIRSTLAUNCH, firstLaunch);
			prefs.commit();
		}

		public static boolean getFirstLaunch() {
			SharedPreferences prefs = getSharedPreferences();
			// Defaults to true until setFirstLaunch stores a value.
			return prefs.getBoolean(KEY_FIRSTLAUNCH, true);
		}

        private static void setTextSize(int textSize) {
            SharedPreferences.Editor prefs = getEditor();
            prefs.putInt(KEY_TEXT_SIZE, textSize);
            prefs.commit();
        }

        public static int getTextSize() {
            SharedPreferences prefs = getSharedPreferences();
            // Returns 0 when no size has been saved.
            return prefs.getInt(KEY_TEXT_SIZE, 0);
        }

		/*******************
		 * Private helper methods.
		 ******************/

		private static SharedPreferences.Editor getEditor() {
			// Each call returns a new editor, so each setter commits only its own change.
			SharedPreferences prefs = getSharedPreferences();
			return prefs.edit();
		}

		private static Environment getEnvironment() {
			SharedPreferences prefs = getSharedPreferences();
			// Falls back to prod's name when nothing is stored, so the loop below matches it.
			String envString = prefs.getString(KEY_ENVIRONMENT, Environment.prod.name());

			for( Environment env : Environment.values() ) {
				if ( env.name().equals(envString) ){
					return env;
				}
			}
			// Reached only when the stored string matches no constant name; prod is returned then
			// as well.
			return Environment.prod;
		}

		private static void setEnvironment(Environment env) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putString(KEY_ENVIRONMENT, env.name());
			prefs.commit();
		}
		
		private static AuthenticationTypes getAuthenticationType() {
			SharedPreferences prefs = getSharedPreferences();
			// With nothing stored, the default is the lower-case value "native", which equals no
			// enum name. The loop then finds nothing and the fallback below returns NATIVE.
			String authType = prefs.getString(KEY_AUTH_TYPE, AuthenticationTypes.NATIVE.getValue());
			
			for( AuthenticationTypes atype : AuthenticationTypes.values() ) {
				if (atype.name().equals(authType)) {
					return atype;
				}
			}
			return AuthenticationTypes.NATIVE;
		}
		
		private static void setAuthenticationType(AuthenticationTypes type) {
			SharedPreferences.Editor prefs = getEditor();
			// Stores the enum name, for example "SSO", which is the form the getter matches, not
			// the lower-case value.
			prefs.putString(KEY_AUTH_TYPE, type.name());
			prefs.commit();
		}

		private static String getSessionRoleType() {
			SharedPreferences prefs = getSharedPreferences();
			// A missing key yields STUDENT. Any stored value whose upper-cased form contains the
			// teacher string maps to TEACHER, and everything else maps to STUDENT.
			String sessionRoleType = prefs.getString(SESSION_ROLE_TYPE, STUDENT);
			return (sessionRoleType.toUpperCase().contains(TEACHER) ? TEACHER : STUDENT);
		}

		private static void setSessionRoleType(String sessionRoleType) {
			SharedPreferences.Editor prefs = getEditor();
			// Stored exactly as given; the teacher/student mapping happens only on read.
			prefs.putString(SESSION_ROLE_TYPE, sessionRoleType);
			prefs.commit();
		}

		private static boolean getLoginErrorExists() {
			SharedPreferences prefs = getSharedPreferences();
			// Returns false when no error state was saved.
			return prefs.getBoolean(SESSION_ERROR_STATE, false);
		}

		private static void setLoginErrorExists(boolean error) {
			SharedPreferences.Editor prefs = getEditor();
			prefs.putBoolean(SESSION_ERROR_STATE, error);
			prefs.commit();
		}
        
	}


}
