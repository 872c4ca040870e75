/*
 * Holds one set of DAO instances for a single session over a shared SQLiteDatabase. The
 * constructor takes the config map built by DaoMaster and clones each DaoConfig. It gives every
 * clone an identity scope of the requested type, builds each DAO on its clone, and registers it
 * under its entity class. This lets the generic methods of AbstractDaoSession route an entity to
 * its DAO. Because the configs are clones, this session's cached entities are not shared with
 * other sessions or with the master's map. clear empties those caches, and the getters expose DAOs
 * that live as long as the session.
 */
package io.bravitra.starfish.logic.model.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * One cloned config per DAO, each carrying this session's identity scope, which clear relies
     * on.
     */
    private final DaoConfig organizationDaoConfig;
    private final DaoConfig departmentDaoConfig;
    private final DaoConfig memberDaoConfig;
    private final DaoConfig departmentMemberDaoConfig;
    private final DaoConfig discussionGroupDaoConfig;
    private final DaoConfig discussionGroupMemberDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig adminDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig conversationMessageDaoConfig;
    private final DaoConfig readFeedbackDaoConfig;
    private final DaoConfig systemMessageDaoConfig;
    private final DaoConfig appAccountDaoConfig;
    private final DaoConfig timeStampDaoConfig;
    private final DaoConfig externalContactDaoConfig;
    private final DaoConfig ownerDaoConfig;
    private final DaoConfig unreadMessageDaoConfig;
    private final DaoConfig uploadFileDaoConfig;

    /**
     * Created once in the constructor and never replaced, so callers holding a DAO keep using this
     * session's caches.
     */
    private final OrganizationDao organizationDao;
    private final DepartmentDao departmentDao;
    private final MemberDao memberDao;
    private final DepartmentMemberDao departmentMemberDao;
    private final DiscussionGroupDao discussionGroupDao;
    private final DiscussionGroupMemberDao discussionGroupMemberDao;
    private final UserDao userDao;
    private final AdminDao adminDao;
    private final ConversationDao conversationDao;
    private final ConversationMessageDao conversationMessageDao;
    private final ReadFeedbackDao readFeedbackDao;
    private final SystemMessageDao systemMessageDao;
    private final AppAccountDao appAccountDao;
    private final TimeStampDao timeStampDao;
    private final ExternalContactDao externalContactDao;
    private final OwnerDao ownerDao;
    private final UnreadMessageDao unreadMessageDao;
    private final UploadFileDao uploadFileDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base class keeps the database handle that every DAO in this session shares.
        super(db);

        // get returns null for a class missing from the map, and clone then throws
        // NullPointerException, so the map must come from a DaoMaster that registered every DAO
        // listed here. The clone is needed because initializing a scope on the shared config would
        // make all sessions share one cache.
        organizationDaoConfig = daoConfigMap.get(OrganizationDao.class).clone();
        // The scope type decides whether loaded entities are cached by key; with Session, loading
        // the same row twice in this session returns the same object.
        organizationDaoConfig.initIdentityScope(type);

        departmentDaoConfig = daoConfigMap.get(DepartmentDao.class).clone();
        departmentDaoConfig.initIdentityScope(type);

        memberDaoConfig = daoConfigMap.get(MemberDao.class).clone();
        memberDaoConfig.initIdentityScope(type);

        departmentMemberDaoConfig = daoConfigMap.get(DepartmentMemberDao.class).clone();
        departmentMemberDaoConfig.initIdentityScope(type);

        discussionGroupDaoConfig = daoConfigMap.get(DiscussionGroupDao.class).clone();
        discussionGroupDaoConfig.initIdentityScope(type);

        discussionGroupMemberDaoConfig = daoConfigMap.get(DiscussionGroupMemberDao.class).clone();
        discussionGroupMemberDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        adminDaoConfig = daoConfigMap.get(AdminDao.class).clone();
        adminDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        conversationMessageDaoConfig = daoConfigMap.get(ConversationMessageDao.class).clone();
        conversationMessageDaoConfig.initIdentityScope(type);

        readFeedbackDaoConfig = daoConfigMap.get(ReadFeedbackDao.class).clone();
        readFeedbackDaoConfig.initIdentityScope(type);

        systemMessageDaoConfig = daoConfigMap.get(SystemMessageDao.class).clone();
        systemMessageDaoConfig.initIdentityScope(type);

        appAccountDaoConfig = daoConfigMap.get(AppAccountDao.class).clone();
        appAccountDaoConfig.initIdentityScope(type);

        timeStampDaoConfig = daoConfigMap.get(TimeStampDao.class).clone();
        timeStampDaoConfig.initIdentityScope(type);

        externalContactDaoConfig = daoConfigMap.get(ExternalContactDao.class).clone();
        externalContactDaoConfig.initIdentityScope(type);

        ownerDaoConfig = daoConfigMap.get(OwnerDao.class).clone();
        ownerDaoConfig.initIdentityScope(type);

        unreadMessageDaoConfig = daoConfigMap.get(UnreadMessageDao.class).clone();
        unreadMessageDaoConfig.initIdentityScope(type);

        uploadFileDaoConfig = daoConfigMap.get(UploadFileDao.class).clone();
        uploadFileDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, and each receives this
        // session as its owner.
        organizationDao = new OrganizationDao(organizationDaoConfig, this);
        departmentDao = new DepartmentDao(departmentDaoConfig, this);
        memberDao = new MemberDao(memberDaoConfig, this);
        departmentMemberDao = new DepartmentMemberDao(departmentMemberDaoConfig, this);
        discussionGroupDao = new DiscussionGroupDao(discussionGroupDaoConfig, this);
        discussionGroupMemberDao = new DiscussionGroupMemberDao(discussionGroupMemberDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        adminDao = new AdminDao(adminDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        conversationMessageDao = new ConversationMessageDao(conversationMessageDaoConfig, this);
        readFeedbackDao = new ReadFeedbackDao(readFeedbackDaoConfig, this);
        systemMessageDao = new SystemMessageDao(systemMessageDaoConfig, this);
        appAccountDao = new AppAccountDao(appAccountDaoConfig, this);
        timeStampDao = new TimeStampDao(timeStampDaoConfig, this);
        externalContactDao = new ExternalContactDao(externalContactDaoConfig, this);
        ownerDao = new OwnerDao(ownerDaoConfig, this);
        unreadMessageDao = new UnreadMessageDao(unreadMessageDaoConfig, this);
        uploadFileDao = new UploadFileDao(uploadFileDaoConfig, this);

        // Mapping each entity class to its DAO lets the base class's generic operations, given
        // only an entity object, find the right DAO from that object's class.
        registerDao(Organization.class, organizationDao);
        registerDao(Department.class, departmentDao);
        registerDao(Member.class, memberDao);
        registerDao(DepartmentMember.class, departmentMemberDao);
        registerDao(DiscussionGroup.class, discussionGroupDao);
        registerDao(DiscussionGroupMember.class, discussionGroupMemberDao);
        registerDao(User.class, userDao);
        registerDao(Admin.class, adminDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(ConversationMessage.class, conversationMessageDao);
        registerDao(ReadFeedback.class, readFeedbackDao);
        registerDao(SystemMessage.class, systemMessageDao);
        registerDao(AppAccount.class, appAccountDao);
        registerDao(TimeStamp.class, timeStampDao);
        registerDao(ExternalContact.class, externalContactDao);
        registerDao(Owner.class, ownerDao);
        registerDao(UnreadMessage.class, unreadMessageDao);
        registerDao(UploadFile.class, uploadFileDao);
    }
    
    /**
     * Empties the identity scope of every DAO in this session, so later loads read rows from the
     * database again instead of returning cached instances; objects already handed out are left as
     * they are.
     */
    public void clear() {
        organizationDaoConfig.getIdentityScope().clear();
        departmentDaoConfig.getIdentityScope().clear();
        memberDaoConfig.getIdentityScope().clear();
        departmentMemberDaoConfig.getIdentityScope().clear();
        discussionGroupDaoConfig.getIdentityScope().clear();
        discussionGroupMemberDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        adminDaoConfig.getIdentityScope().clear();
        conversationDaoConfig.getIdentityScope().clear();
        conversationMessageDaoConfig.getIdentityScope().clear();
        readFeedbackDaoConfig.getIdentityScope().clear();
        systemMessageDaoConfig.getIdentityScope().clear();
        appAccountDaoConfig.getIdentityScope().clear();
        timeStampDaoConfig.getIdentityScope().clear();
        externalContactDaoConfig.getIdentityScope().clear();
        ownerDaoConfig.getIdentityScope().clear();
        unreadMessageDaoConfig.getIdentityScope().clear();
        uploadFileDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the DAO built in the constructor, so repeated calls give the same
     * instance.
     */
    public OrganizationDao getOrganizationDao() {
        return organizationDao;
    }

    public DepartmentDao getDepartmentDao() {
        return departmentDao;
    }

    public MemberDao getMemberDao() {
        return memberDao;
    }

    public DepartmentMemberDao getDepartmentMemberDao() {
        return departmentMemberDao;
    }

    public DiscussionGroupDao getDiscussionGroupDao() {
        return discussionGroupDao;
    }

    public DiscussionGroupMemberDao getDiscussionGroupMemberDao() {
        return discussionGroupMemberDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public AdminDao getAdminDao() {
        return adminDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    /**
     * The DAO for conversation_message rows, built on this session's clone of its config.
     */
    public ConversationMessageDao getConversationMessageDao() {
        return conversationMessageDao;
    }

    public ReadFeedbackDao getReadFeedbackDao() {
        return readFeedbackDao;
    }

    public SystemMessageDao getSystemMessageDao() {
        return systemMessageDao;
    }

    public AppAccountDao getAppAccountDao() {
        return appAccountDao;
    }

    public TimeStampDao getTimeStampDao() {
        return timeStampDao;
    }

    public ExternalContactDao getExternalContactDao() {
        return externalContactDao;
    }

    public OwnerDao getOwnerDao() {
        return ownerDao;
    }

    public UnreadMessageDao getUnreadMessageDao() {
        return unreadMessageDao;
    }

    /**
     * Adding a DAO to the schema requires matching entries here: a field, a config clone, its
     * construction, its registration, a line in clear, and a getter.
     */
    public UploadFileDao getUploadFileDao() {
        return uploadFileDao;
    }

}
