package us.zoom.sdkexample;

/**
 * Interface fields are implicitly public static final. The null entries and the literal text
 * values are used exactly as written here.
 */
public interface Constants {
    String DROPBOX_APP_KEY = null; 							//  Put your Dropbox app key here if you will use Dropbox
    String DROPBOX_APP_SECRET = null; 						//  Put your Dropbox app secret here if you will use Dropbox
    String ONEDRIVE_CLIENT_ID = null;							//  Put your OneDrive client id here if you will use Onedrive
    String GOOGLE_DRIVE_CLIENT_ID = null; 					//  Put your Google Drive client app id here if you will use Google Drive
    String APP_KEY = "Your APP Key";	// Put your SDK key here
    String APP_SECRET = "Your APP Secret";	// Put your SDK secret here
    String WEB_DOMAIN = "zoom.us";
    String USER_ID = "Your user ID from REST API"; // Put your user id for create meeting here
    String ZOOM_TOKEN = "Your token from REST API";
}
