/*
 * Turns a voice-call or conference event payload into a conversation message, but only when the
 * message's scope org is the current org; for other orgs every voice field stays unset. The event
 * type string is combined with whether the destination contact is a Member to choose
 * voiceMessageType, and some cases swap source and destination or replace the source with the
 * owner or the caller. getMessageContent later renders that type as text, adding an hh:mm:ss or
 * mm:ss duration for the two duration types. A message built with the no-arg constructor starts as
 * TYPE_IGNORED until setVoiceMessageType is called.
 */
package io.bravitra.starfish.logic.model.message.conversation;

import android.content.Context;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.greendao.Member;
import io.bravitra.starfish.logic.model.greendao.Owner;
import io.bravitra.starfish.logic.model.item.Contact;
import io.bravitra.starfish.logic.model.pool.OrgPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat entry for a voice-call or conference event. updatePayLoad maps the server event to
 * voiceMessageType, which picks the display text. It may also rewrite the source and destination.
 * A TYPE_IGNORED message is never handed to the base process().
 */
public class VoiceUpdateMessage extends ConversationMessage {
    private static final String TAG = VoiceUpdateMessage.class.getSimpleName();
    /**
     * Comma-joined entries of the payload's voice_parties array, e.g. ["12","34"] becomes "12,34";
     * null until a payload with that key is parsed in the current org.
     */
    private String voiceParties;
    /**
     * Starts at 0, which equals TYPE_IGNORED, so a message whose type is never assigned is dropped
     * by process().
     */
    private int voiceMessageType = 0;

    public String getVoiceParties() {
        return voiceParties;
    }

    /**
     * Raw event type string; the switch in updatePayLoad matches it against fixed names, and any
     * other value leaves voiceMessageType as it was.
     */
    private String voiceEventType;
    /**
     * For CONFEND this text is parsed as an integer into duration, which getFormatDuration reads
     * as seconds.
     */
    private String voiceEventContent;
    private String voiceEventTime;

    /**
     * Length in seconds, set from a CONFEND payload or through setDuration; stays 0 if neither
     * happens.
     */
    private int duration;
    /**
     * Only assigned for CONFBEGIN with a non-Member destination; in every other case getPeerKey
     * returns null rather than the base value.
     */
    private String peerKey;
    /**
     * Kept as a string and parsed to a long only when changeSrcToCaller runs.
     */
    private String voiceCaller;
    private String conferenceID;

    /**
     * TYPE_IGNORED marks an event that is not shown; process() drops it.
     */
    public static final int TYPE_IGNORED = 0; // ignore message
    public static final int TYPE_REJECTED = 1; // Rejected
    public static final int TYPE_CANCELLED = 2; // Cancelled
    public static final int TYPE_MISSED_CALL = 3; // Missed Call
    public static final int TYPE_VOICE_CALL = 4; // Voice Call
    public static final int TYPE_CALL_FAILED = 5; // Failed to initiate a call
    public static final int TYPE_CALL_INTERRUPTED = 6; // Call was interrupted
    public static final int TYPE_BUSY = 7; // The other party is busy
    public static final int TYPE_CONFERENCE_STARTED = 8; // 开始一个会议
    public static final int TYPE_CONFERENCE_INTERRUPTED = 9; // 通话中断
    public static final int TYPE_CONFERENCE_ENDED = 10; // 会议结束，通话时长

    public void setVoiceMessageType(int voiceMessageType) {
        this.voiceMessageType = voiceMessageType;
    }

    public int getVoiceMessageType() {
        return voiceMessageType;
    }

    public String getConferenceID() {
        return conferenceID;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Overrides the base peer key, so a message without CONFBEGIN handling reports null here.
     */
    @Override
    public String getPeerKey() {
        return peerKey;
    }

    public VoiceUpdateMessage(JSONObject jsonPayLoad) {
        updatePayLoad(jsonPayLoad);
    }

    public VoiceUpdateMessage() {
    }


    /**
     * Builds hh:mm:ss, dropping the hour part when it is zero. For example 3725 gives hour 1,
     * minute 2, second 5, so "01:02:05"; 65 gives "01:05". Hours of 100 or more print in full.
     */
    private String getFormatDuration() {
        String duration_s = "";
        int hour = this.duration / 3600;
        int minute = this.duration % 3600 / 60;
        int second = this.duration % 60;
        if (hour > 0) {
            if (hour < 10)
                duration_s = duration_s + "0" + hour + ":";
            else
                duration_s = duration_s + hour + ":";

        }
        if (minute < 10)
            duration_s = duration_s + "0" + minute + ":";
        else
            duration_s = duration_s + minute + ":";

        if (second < 10)
            duration_s = duration_s + "0" + second;
        else
            duration_s = duration_s + second;
        return duration_s;
    }

    /**
     * Returns an empty string for TYPE_IGNORED or any value outside TYPE_REJECTED..TYPE_CONFERENCE_ENDED.
     */
    public String getMessageContent() {
        // Compared with the source id in the first three cases, but each ternary yields the same
        // string on both sides.
        long ownerID = Owner.getInstance().getId();

        String msgContent = "";
        switch (this.voiceMessageType) {
            case TYPE_REJECTED:
                msgContent = (ownerID == getSrcId()) ? "已拒绝" : "已拒绝";
                break;
            case TYPE_CANCELLED:
                msgContent = (ownerID == getSrcId()) ? "已取消" : "已取消";
                break;
            case TYPE_MISSED_CALL:
                // A missed call shows the same text as TYPE_CANCELLED.
                msgContent = (ownerID == getSrcId()) ? "已取消" : "已取消";
                break;
            case TYPE_VOICE_CALL:
                // The duration follows the label directly, e.g. 65 seconds appends "01:05".
                msgContent = "通话时长" + getFormatDuration();
                break;
            case TYPE_CALL_FAILED:
                msgContent = "呼叫请求失败";
                break;
            case TYPE_CALL_INTERRUPTED:
                msgContent = "通话中断";
                break;
            case TYPE_BUSY:
                msgContent = "对方忙线中";
                break;
            case TYPE_CONFERENCE_STARTED:
                msgContent = "开始一个音频会议";
                break;
            case TYPE_CONFERENCE_INTERRUPTED:
                msgContent = "通话中断";
                break;
            case TYPE_CONFERENCE_ENDED:
                msgContent = "会议结束, 通话时长" + getFormatDuration();
                break;
        }

        return msgContent;
    }

    @Override
    public Object updatePayLoad(JSONObject jsonPayLoad) {
        if (jsonPayLoad != null) {

            try {

                // Logs the whole payload, indented by 4, at verbose level before any parsing.
                Logger.v(TAG, jsonPayLoad.toString(4));

                // The base class reads the common fields first, so getScopeOrgId, getSrcContact
                // and getDestContact below see this payload's values; its return value replaces
                // jsonPayLoad and is what this method returns.
                jsonPayLoad = (JSONObject) super.updatePayLoad(jsonPayLoad);
                // Events for an org other than the current one keep every voice field null and
                // voiceMessageType unchanged.
                if (getScopeOrgId() == OrgPool.getInstance().getCurrentOrgID()) {
                    if (!jsonPayLoad.isNull("voice_parties")) {
                        StringBuilder members = new StringBuilder("");
                        JSONArray array = jsonPayLoad.getJSONArray("voice_parties");
                        for (int i = 0; i < array.length(); i++) {
                            // Testing the builder for emptiness puts a comma only between entries,
                            // e.g. [7, 9] gives "7,9".
                            if (members.toString().equals("")) {
                                members.append(array.getString(i));
                            } else {
                                members.append(",").append(array.getString(i));
                            }
                        }

                        voiceParties = members.toString();
                    }

                    if (!jsonPayLoad.isNull("voice_event_type")) {
                        voiceEventType = jsonPayLoad.getString("voice_event_type");
                    }

                    if (!jsonPayLoad.isNull("voice_event_content")) {
                        voiceEventContent = jsonPayLoad.getString("voice_event_content");
                    }

                    if (!jsonPayLoad.isNull("voice_event_time")) {
                        voiceEventTime = jsonPayLoad.getString("voice_event_time");
                    }

                    if (!jsonPayLoad.isNull("voice_caller")) {
                        voiceCaller = jsonPayLoad.getString("voice_caller");
                    }

                    if (!jsonPayLoad.isNull("conference_id")) {
                        conferenceID = jsonPayLoad.getString("conference_id");
                    }

                    // Every case below branches on whether this destination is a Member; the
                    // source contact is used only for BUSY.
                    Contact contactInConversation = getDestContact();
                    Contact creator = getSrcContact();
                    // With no destination contact or no event type, the message keeps its previous
                    // type, which is TYPE_IGNORED unless set elsewhere.
                    if (contactInConversation != null && voiceEventType != null) {
                        switch (voiceEventType) {
                            case "ABANDON":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_CANCELLED;
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "REJECT":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_REJECTED;
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "BUSY":
                                if (contactInConversation instanceof Member) {
                                    // BUSY is shown only when the source contact is not the owner;
                                    // when the owner is the source it is ignored.
                                    if (creator.getId() != Owner.getInstance().getId()) {
                                        this.voiceMessageType = TYPE_BUSY;
                                    }else {
                                        this.voiceMessageType = TYPE_IGNORED;
                                    }
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "NOREGISTER":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_MISSED_CALL;
                                    // The missed call is recorded with source and destination
                                    // exchanged.
                                    swapSrcAndDest();
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "TIMEOUT":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_MISSED_CALL;
                                    swapSrcAndDest();
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "HANGUP":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "ANSWERED":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }else {
                                    this.voiceMessageType = TYPE_IGNORED;
                                }
                                break;
                            case "CONFEND":
                                try {
                                    // If the content is missing or not a number, the exception is
                                    // logged and duration keeps its earlier value, 0 by default,
                                    // which the Member branch below then ignores.
                                    duration = Integer.parseInt(voiceEventContent);
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }

                                if (contactInConversation instanceof Member) {
                                    if (duration <= 0) {
                                        this.voiceMessageType = TYPE_IGNORED;
                                    } else {
                                        this.voiceMessageType = TYPE_VOICE_CALL;
                                        // When the destination is the owner, swapping makes the
                                        // owner the source and the other party the destination.
                                        if (contactInConversation.getId() == Owner.getInstance().getId()) {
                                            swapSrcAndDest();
                                        }
                                    }
                                }else {
                                    this.voiceMessageType = TYPE_CONFERENCE_ENDED;
                                    // A non-Member conference end is always shown as coming from
                                    // the owner, whatever the payload's source was.
                                    changeSrcToOwner();
                                }

                                break;
                            case "CONFBEGIN":
                                if (contactInConversation instanceof Member) {
                                    this.voiceMessageType = TYPE_IGNORED;
                                } else {
                                    // The conference's contact key becomes this message's peer
                                    // key.
                                    peerKey = contactInConversation.getContactKey();
                                    this.voiceMessageType = TYPE_CONFERENCE_STARTED;
                                    changeSrcToCaller();
                                }
                                break;
                        }
                    }
                }
            } catch (JSONException ex) {
                // A JSON error stops parsing partway; fields and the type already assigned before
                // it remain.
                Logger.logException(ex);
            }
        }

        // Returns null when given null, since nothing is parsed.
        return jsonPayLoad;
    }

    @Override
    public void process(Context context) {
        // Only non-ignored types reach the base processing; ignored ones are silently dropped.
        if (this.voiceMessageType != TYPE_IGNORED)
            super.process(context);
    }

    private void swapSrcAndDest() {
        // The source is held in a temporary so that both setters receive the original contacts.
        Contact invitee = getSrcContact();
        setSrcContact(getDestContact());
        setDestContact(invitee);
    }

    private void changeSrcToOwner() {
        setSrcId(Owner.getInstance().getId());
        // The source type is set to the member ordinal together with the id, so the owner id is
        // read as a member.
        setSrcType(Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal());
    }

    private void changeSrcToCaller() {
        try {
            // A null or non-numeric voiceCaller makes parseLong throw; the exception is swallowed
            // and the source stays unchanged.
            setSrcId(Long.parseLong(voiceCaller));
            setSrcType(Contact.CONTACT_TYPE.CONTACT_MEMBER.ordinal());
        } catch (Exception ex) {
        }
    }
}
