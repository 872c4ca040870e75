package io.bravitra.starfish.logic.model.json;

import com.google.gson.annotations.Expose;

/**
 * One app enabled for an org; app is the app's numeric id.
 */
public class AppInfo {
    @Expose
    public int app;
}
