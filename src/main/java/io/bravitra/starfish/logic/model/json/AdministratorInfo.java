package io.bravitra.starfish.logic.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of an org's administrator list. AdministratorPool stores it as an Admin row.
 */
public class AdministratorInfo {
    @Expose
    @SerializedName("user_id")
    public long userID;
    @Expose
    public String role;
    /**
     * Seconds since the epoch; 0 when the role does not expire.
     */
    @Expose
    @SerializedName("expires_at")
    public long expiresAt;
}
