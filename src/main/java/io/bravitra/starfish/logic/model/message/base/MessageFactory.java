/*
 * Turns a decoded JSON message into the matching Message subclass. The one-argument overload reads
 * the "type" code from the JSON and delegates to the two-argument overload. That overload picks a
 * subclass by code, passes the whole JSON object to its constructor, which parses it, and finally
 * stamps the dispatched code onto the result. Callers get null when the input is null, the type
 * cannot be read or the code is unknown. They must call process themselves.
 */
package io.bravitra.starfish.logic.model.message.base;

import io.bravitra.starfish.common.log.Logger;
import io.bravitra.starfish.logic.model.message.admin.OrgAdminCreateMessage;
import io.bravitra.starfish.logic.model.message.admin.OrgAdminDeleteMessage;
import io.bravitra.starfish.logic.model.message.app.AppAccountJoinedMessage;
import io.bravitra.starfish.logic.model.message.app.OrgAppUpdateMessage;
import io.bravitra.starfish.logic.model.message.common.ClientRefreshDataMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.AppAccountChatMessageV2;
import io.bravitra.starfish.logic.model.message.conversation.AppUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.ChatMessage;
import io.bravitra.starfish.logic.model.message.conversation.ConversationCreateMessage;
import io.bravitra.starfish.logic.model.message.conversation.ConversationDeleteMessage;
import io.bravitra.starfish.logic.model.message.conversation.ConversationDeleteMessageV2;
import io.bravitra.starfish.logic.model.message.conversation.ConversationMessagesReadMessage;
import io.bravitra.starfish.logic.model.message.conversation.ConversationUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.ConversationUpdateMessageV2;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentDisBandedMessage;
import io.bravitra.starfish.logic.model.message.conversation.DepartmentMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.conversation.GroupDisbandedMessage;
import io.bravitra.starfish.logic.model.message.conversation.GroupMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.conversation.MediaMessage;
import io.bravitra.starfish.logic.model.message.conversation.MessageUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.SystemMessageUpdateMessage;
import io.bravitra.starfish.logic.model.message.conversation.VoiceUpdateMessage;
import io.bravitra.starfish.logic.model.message.department.DepartmentCreateMessage;
import io.bravitra.starfish.logic.model.message.department.DepartmentCreateMessageV2;
import io.bravitra.starfish.logic.model.message.department.DepartmentMemberJoinMessage;
import io.bravitra.starfish.logic.model.message.department.DepartmentUpdateMessage;
import io.bravitra.starfish.logic.model.message.department.MemberDepartmentUpdateMessage;
import io.bravitra.starfish.logic.model.message.department.MembersDepartmentUpdateMessageV2;
import io.bravitra.starfish.logic.model.message.group.GroupCreateMessage;
import io.bravitra.starfish.logic.model.message.group.GroupMemberJoinMessage;
import io.bravitra.starfish.logic.model.message.group.GroupUpdateMessage;
import io.bravitra.starfish.logic.model.message.invite.InvitationMessage;
import io.bravitra.starfish.logic.model.message.member.OrgMemberJoinMessage;
import io.bravitra.starfish.logic.model.message.member.OrgMemberJoinMessageV2;
import io.bravitra.starfish.logic.model.message.member.OrgMemberLeftMessage;
import io.bravitra.starfish.logic.model.message.member.OrgMemberLeftMessageV2;
import io.bravitra.starfish.logic.model.message.member.OrgMemberUpdateMessage;
import io.bravitra.starfish.logic.model.message.member.OrgMemberUpdateMessageV2;
import io.bravitra.starfish.logic.model.message.org.OrgCreateMessage;
import io.bravitra.starfish.logic.model.message.org.OrgUpdateMessage;
import io.bravitra.starfish.logic.model.message.user.OwnerOfflineMessage;
import io.bravitra.starfish.logic.model.message.user.UserOnOfflineMessage;
import io.bravitra.starfish.logic.model.message.user.UserUpdateMessage;
import io.bravitra.starfish.logic.model.message.user.UserUpdateMessageV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own.
 */
public class MessageFactory {

    /**
     * Entry point for a raw message whose type is embedded in the JSON itself.
     */
    public static Message produceMessage(JSONObject jsonMessage) {

        if (jsonMessage != null) {
            try {
                // getInt throws JSONException when "type" is missing or cannot be converted to an
                // int. That exception is logged and null is returned.
                int type = jsonMessage.getInt(Message.JSON_KEY_TYPE);
                // The same JSON object serves both as the source of the type and as the payload
                // passed to the constructor.
                return produceMessage(type, jsonMessage);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * Lets a caller supply the type separately. A code that differs from the JSON "type" still
     * wins, because it is written last at the end of this method. Only the JSONException from the
     * other overload is caught, so exceptions thrown by a constructor propagate to the caller.
     */
    public static Message produceMessage(int type, JSONObject payLoad) {
        Message message = null;
        // A null payload skips the switch, and null is returned without any constructor running.
        if (payLoad != null) {
            switch (type) {
                // Created and updated invitations both map to InvitationMessage. The two cases are
                // told apart only by the type set afterwards.
                case Message.MESSAGE_TYPE_INVITATION_CREATED:
                    message = new InvitationMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_INVITATION_UPDATED:
                    message = new InvitationMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_TEXT_CHAT_CREATED:
                    message = new ChatMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_MULTIMEDIA_CHAT_CREATED:
                    message = new MediaMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_APP_ACCOUNT_CHAT_MESSAGE:
                    message = new AppAccountChatMessage(payLoad);
                    break;

                // Codes 4 and 5 map to separate classes, so each payload layout has its own
                // parser.
                case Message.MESSAGE_TYPE_APP_ACCOUNT_CHAT_MESSAGE_V2:
                    message = new AppAccountChatMessageV2(payLoad);
                    break;
                case Message.MESSAGE_TYPE_USER_UPDATED:
                    message = new UserUpdateMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_CONVERSATION_UPDATED:
                    message = new ConversationUpdateMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_CONVERSATION_CREATED:
                    message = new ConversationCreateMessage(payLoad);
                    break;


                case Message.MESSAGE_TYPE_ORG_CREATED:
                    message = new OrgCreateMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_ORG_UPDATED:
                    message = new OrgUpdateMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_GROUP_CREATED:
                    message = new GroupCreateMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_GROUP_UPDATED:
                    message = new GroupUpdateMessage(payLoad);
                    break;
                // Codes 14 and 202 both cover members joining but use separate classes, and the
                // same pairing holds for left (15/203) and updated (51/204).
                case Message.MESSAGE_TYPE_ORG_MEMBER_JOINED:
                    //新成员加入
                    message = new OrgMemberJoinMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_ORG_MEMBER_LEFT:
                    message = new OrgMemberLeftMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_GROUP_MEMBER_JOINED:
                    message = new GroupMemberJoinMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_GROUP_MEMBER_LEFT:
                    message = new GroupMemberLeftMessage(payLoad);
                    break;
                // Code 20 has a case here, but no case in this switch uses code 19, so a 19 falls
                // to default.
                case Message.MESSAGE_TYPE_GROUP_DISBANDED:
                    message = new GroupDisbandedMessage(payLoad);

                    break;

                // Conversation delete (21) and delete V2 (22) go to different classes, as do
                // conversation updated (18) and updated V2 (23).
                case Message.MESSAGE_TYPE_CONVERSATION_DELETE:
                    message = new ConversationDeleteMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_CONVERSATION_DELETE_V2:
                    message = new ConversationDeleteMessageV2(payLoad);
                    break;

                case Message.MESSAGE_TYPE_CONVERSATION_UPDATED_V2:

                    message = new ConversationUpdateMessageV2(payLoad);
                    break;


                // Department events use codes 40–44. Two of their classes, for disbanded and
                // member left, come from the conversation package rather than the department
                // package.
                case Message.TYPE_DEPARTMENT_CREATED:
                    message = new DepartmentCreateMessage(payLoad);
                    break;

                case Message.TYPE_DEPARTMENT_UPDATED:
                    message = new DepartmentUpdateMessage(payLoad);
                    break;
                case Message.TYPE_DEPARTMENT_DISBANDED:
                    message = new DepartmentDisBandedMessage(payLoad);

                    break;

                case Message.TYPE_DEPARTMENT_MEMBER_JOINED:
                    message = new DepartmentMemberJoinMessage(payLoad);
                    break;
                case Message.TYPE_DEPARTMENT_MEMBER_LEFT:
                    message = new DepartmentMemberLeftMessage(payLoad);
                    break;
                // Online (45) and offline (46) share one class, and the stamped type is what
                // separates them. For example, a 46 payload yields a UserOnOfflineMessage whose
                // getType() returns 46.
                case Message.MESSAGE_TYPE_USER_ONLINE:
                case Message.MESSAGE_TYPE_USER_OFFLINE:
                    message = new UserOnOfflineMessage(payLoad);
                    break;
                // Code 50 is a separate class from the per-user offline code 46.
                case Message.MESSAGE_TYPE_OFFLINE:
                    message = new OwnerOfflineMessage(payLoad);
                    break;

                //组织成员更新
                case Message.MESSAGE_TYPE_ORG_MEMBER_UPDATED:
                    message = new OrgMemberUpdateMessage(payLoad);
                    break;

                //更新组织应用消息

                case Message.MESSAGE_TYPE_ORG_APP_UPDATED:
                    message = new OrgAppUpdateMessage(payLoad);
                    break;
                //成员所在部门更新
                case Message.MESSAGE_TYPE_MEMBER_DEPARTMENT_UPDATE:
                    message = new MemberDepartmentUpdateMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_VOICE_MESSAGE_UPDATE:
                    //语音消息更新
                    message = new VoiceUpdateMessage(payLoad);
                    break;

                // Read receipts (62) reach their own class, separate from the update codes 63–65.
                case Message.MESSAGE_TYPE_CONVERSATION_MESSAGES_READ:
                    message = new ConversationMessagesReadMessage(payLoad);
                    break;

                case Message.MESSAGE_APP_CONTENT_UPDATED:
                    message = new AppUpdateMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_SYSTEM_MESSAGE_UPDATED:
                    message = new SystemMessageUpdateMessage(payLoad);
                    break;
                case Message.MESSAGE_TYPE_MESSAGE_UPDATE:
                    message = new MessageUpdateMessage(payLoad);
                    break;
                // The braces only scope the statement, and the break after them still ends the
                // case.
                case Message.MESSAGE_TYPE_ADMIN_CREATED: {
                    message = new OrgAdminCreateMessage(payLoad);
                }
                break;

                case Message.MESSAGE_TYPE_ADMIN_DELETED: {
                    message = new OrgAdminDeleteMessage(payLoad);
                }
                break;

                case Message.MESSAGE_TYPE_MEMBER_DEPARTMENT_UPDATE_V2:
                    message = new MembersDepartmentUpdateMessageV2(payLoad);
                    break;

                // Code 211 creates a message whose processing is left to that class.
                case Message.MESSAGE_TYPE_CLIENT_REFRESH_DATA:
                    message = new ClientRefreshDataMessage(payLoad);
                    break;

                // Code 201 builds AppAccountJoinedMessage, whose constructor catches and logs its
                // own JSON parse errors rather than throwing.
                case Message.MESSAGE_TYPE_APP_ACCOUNT_JOINED_V2:
                    message = new AppAccountJoinedMessage(payLoad);
                    break;

                case Message.MESSAGE_TYPE_ORG_MEMBER_JOINED_V2:
                    message = new OrgMemberJoinMessageV2(payLoad);
                    break;


                case Message.MESSAGE_TYPE_ORG_MEMBER_LEFT_V2:
                    message = new OrgMemberLeftMessageV2(payLoad);
                    break;

                case Message.MESSAGE_TYPE_ORG_MEMBER_UPDATED_V2:
                    message = new OrgMemberUpdateMessageV2(payLoad);
                    break;

                // Department created has both a plain (40) and a V2 (205) class, as does user
                // updated (8 and 206).
                case Message.MESSAGE_TYPE_DEPARTMENT_CREATED_V2:
                    message = new DepartmentCreateMessageV2(payLoad);
                    break;


                case Message.MESSAGE_TYPE_USER_UPDATED_V2:
                    message = new UserUpdateMessageV2(payLoad);
                    break;

                // An unknown code leaves message null, so the caller receives null and nothing is
                // processed.
                default:
                    break;
            }
        }

        // The guard prevents setting a type on the null produced for unknown codes or a null
        // payload.
        if (message != null) {
            // Overwrites the type the constructor read from the JSON with the code used for
            // dispatch.
            message.setType(type);
        }

        // The result may be null, and a non-null result is already parsed but has not been
        // processed.
        return message;
    }
}
