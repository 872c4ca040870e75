package io.bravitra.starfish.logic.model.greendao;

import de.greenrobot.dao.DaoException;

/**
 * One membership row of a member in a discussion group. The key is "<groupId>_<memberId>", for
 * example "7_15", the same key GroupPool builds and deletes by.
 */
public class DiscussionGroupMember {

    private String key;
    private long groupId;
    private long memberId;
    private int joinedAt;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DiscussionGroupMemberDao myDao;

    private DiscussionGroup discussionGroup;
    private Long discussionGroup__resolvedKey;

    private Member member;
    private Long member__resolvedKey;

    public DiscussionGroupMember() {
    }

    public DiscussionGroupMember(String key) {
        this.key = key;
    }

    public DiscussionGroupMember(String key, long groupId, long memberId, int joinedAt) {
        this.key = key;
        this.groupId = groupId;
        this.memberId = memberId;
        this.joinedAt = joinedAt;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDiscussionGroupMemberDao() : null;
    }

    /** Not-null value. */
    public String getKey() {
        return key;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setKey(String key) {
        this.key = key;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public int getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(int joinedAt) {
        this.joinedAt = joinedAt;
    }

    /** To-one relationship, resolved on first access. */
    public DiscussionGroup getDiscussionGroup() {
        long __key = this.groupId;
        if (discussionGroup__resolvedKey == null || !discussionGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DiscussionGroupDao targetDao = daoSession.getDiscussionGroupDao();
            DiscussionGroup discussionGroupNew = targetDao.load(__key);
            synchronized (this) {
                discussionGroup = discussionGroupNew;
                discussionGroup__resolvedKey = __key;
            }
        }
        return discussionGroup;
    }

    public void setDiscussionGroup(DiscussionGroup discussionGroup) {
        if (discussionGroup == null) {
            throw new DaoException("To-one property 'groupId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.discussionGroup = discussionGroup;
            groupId = discussionGroup.getId();
            discussionGroup__resolvedKey = groupId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Member getMember() {
        long __key = this.memberId;
        if (member__resolvedKey == null || !member__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member memberNew = targetDao.load(__key);
            synchronized (this) {
                member = memberNew;
                member__resolvedKey = __key;
            }
        }
        return member;
    }

    public void setMember(Member member) {
        if (member == null) {
            throw new DaoException("To-one property 'memberId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.member = member;
            memberId = member.getId();
            member__resolvedKey = memberId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
