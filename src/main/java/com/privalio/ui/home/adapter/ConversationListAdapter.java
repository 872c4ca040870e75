/*
 * Turns a copied conversation list into a search row plus one swipeable row per conversation, with
 * row position p mapping to list index p - 1. Open state is kept as a pair: openPosition records
 * which adapter position shows its buttons and openRow the SwipeRow currently bound to it. Because
 * list views recycle rows, getView re-derives that pair from openPosition each time it binds a
 * row. SwipeRow.open and close, closeAllExcept and the button handlers keep both fields in step,
 * and each open or close is reported to the SwipeLayoutListener before and after the buttons
 * change.
 */
package com.privalio.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privalio.R;
import com.privalio.common.emoji.EmotionUtil;

import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.common.util.imageloader.ImageLoaderUtil;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.ConversationMessage;
import io.bravitra.starfish.logic.model.item.Contact;

import java.util.ArrayList;
import java.util.Date;

/**
 * The conversation list: row 0 is the search entry and row i (i >= 1) is conversation i - 1 of
 * the list given, in that order (ConversationPool keeps it newest first). With no conversation
 * there are no rows at all, so the fragment shows its empty layout. Swiping a conversation row to
 * the left opens its "ignore" and "delete" buttons, swiping it back closes them; the listener
 * hears both, and the button taps with the row's adapter position.
 */
public class ConversationListAdapter extends BaseAdapter {
    private static final int TYPE_SEARCH = 0;
    private static final int TYPE_CONVERSATION = 1;

    private final Context context;
    private final SwipeLayoutListener swipeListener;
    private ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    /**
     * -1 means no row is open; otherwise an adapter position of a conversation row, as the search
     * row never swipes.
     */
    private int openPosition = -1;
    /**
     * Null when no row is open or when the open position's view has been recycled to another
     * position.
     */
    private SwipeRow openRow;

    public ConversationListAdapter(Context context, SwipeLayoutListener listener) {
        this.context = context;
        this.swipeListener = listener;
    }

    /**
     * Copies the list; null empties the adapter. An open row closes.
     */
    public void setConversations(ArrayList<Conversation> list) {
        // A new list is built, so later changes to the caller's list do not alter the rows; the
        // Conversation objects themselves are shared.
        conversations = new ArrayList<Conversation>();
        if (list != null) {
            conversations.addAll(list);
        }
        // Positions may now point at other conversations, so the open state is dropped.
        closeAllExcept(null);
    }

    @Override
    public int getCount() {
        // E.g. 3 conversations give 4 rows; 0 conversations give 0 rows rather than a lone search
        // row.
        return conversations.isEmpty() ? 0 : conversations.size() + 1;
    }

    /**
     * The conversation of row position; null for the search row and out of range.
     */
    @Override
    public Conversation getItem(int position) {
        // E.g. row 1 maps to index 0; row 0 maps to -1 and returns null.
        int index = position - 1;
        if (index >= 0 && index < conversations.size()) {
            return conversations.get(index);
        }
        return null;
    }

    /**
     * The key ChatActivity opens the conversation of row position with.
     */
    public String getItemKey(int position) {
        Conversation conversation = getItem(position);
        return conversation != null ? conversation.getKey() : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself; SwipeRow passes getItemId(position) back with a tap.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the list from recycling a search view into a conversation row or the
        // reverse.
        return position == 0 ? TYPE_SEARCH : TYPE_CONVERSATION;
    }

    public boolean isOpen(int position) {
        // The >= 0 test keeps position -1 from ever counting as open.
        return openPosition >= 0 && openPosition == position;
    }

    /**
     * Closes the open row unless it is the one given (null closes any).
     */
    public void closeAllExcept(View except) {
        // openRow and openPosition are cleared before close() runs, so the state is already
        // consistent when close fires its listener calls, and close's own reset is skipped.
        if (openRow != null && openRow != except) {
            SwipeRow row = openRow;
            openRow = null;
            openPosition = -1;
            row.close();
        } else if (openRow == null) {
            openPosition = -1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_SEARCH) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.conversation_list_search_item, parent, false);
            }
            return convertView;
        }
        SwipeRow row;
        // Only conversation rows reach this point, so a recycled view here is a SwipeRow made
        // earlier.
        if (convertView instanceof SwipeRow) {
            row = (SwipeRow) convertView;
        } else {
            row = new SwipeRow(context);
        }
        // The row's position is updated before anything else, so a later open() records the
        // position it now shows.
        row.position = position;
        row.setActionsShown(isOpen(position));
        // A recycled view that was open for another position gives up openRow; the new position's
        // own view takes it when bound.
        if (isOpen(position)) {
            openRow = row;
        } else if (openRow == row) {
            openRow = null;
        }
        bindConversation(row, getItem(position));
        // Click listeners are rebuilt on each bind so they report the position the row shows now.
        row.ignoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllExcept(null);
                // The row closes first, then the listener gets the adapter position; row 1 is the
                // first conversation.
                swipeListener.onIgnored(position);
            }
        });
        row.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllExcept(null);
                swipeListener.onDeleted(position);
            }
        });
        return row;
    }

    private void bindConversation(SwipeRow row, Conversation conversation) {
        // Nothing is bound when the row has no conversation.
        if (conversation == null) {
            return;
        }
        // A known peer contact supplies name and avatar; otherwise the stored peer name and the
        // default avatar are used.
        Contact peer = conversation.getPeerContact();
        if (peer != null) {
            row.name.setText(peer.getName());
            ImageLoaderUtil.displayContactAvatar(peer, row.avatar, R.drawable.member_info_default_icon);
        } else {
            row.name.setText(conversation.getPeerName());
            row.avatar.setImageResource(R.drawable.member_info_default_icon);
        }
        ConversationMessage lastMessage = conversation.getLastMessage();
        if (lastMessage != null) {
            row.content.setText(EmotionUtil.getInstance().getExpressionString(context, lastMessage.getContentForConversation()));
        } else {
            row.content.setText("");
        }
        int time = conversation.getCorrectLastUpdateAt();
        // The time is in seconds and the 1000L makes the product a long, e.g. 1,500,000,000 s
        // becomes 1,500,000,000,000 ms, which would overflow an int; 0 or less shows no time.
        row.time.setText(time > 0 ? CommonUtil.getTimeFormatStringSmile(new Date(time * 1000L)) : "");
        int unread = conversation.getUnreadCount();
        // The unread badge is hidden for a count of 0 or less.
        if (unread > 0) {
            row.unread.setVisibility(View.VISIBLE);
            row.unread.setText(CommonUtil.getUnreadCountString(unread));
        } else {
            row.unread.setVisibility(View.GONE);
        }
    }

    /**
     * A conversation row. It takes the whole touch: a sideways drag opens or closes its buttons,
     * and a tap is handed back to the list as an item click.
     */
    private class SwipeRow extends FrameLayout {
        private final int touchSlop;
        private final View actions;
        private final ImageView avatar;
        private final TextView name;
        private final TextView content;
        private final TextView time;
        private final TextView unread;
        private final View ignoreBtn;
        private final View deleteBtn;
        private int position;
        private float downX;
        private float downY;
        private boolean isDragging;

        SwipeRow(Context context) {
            super(context);
            // Distance a pointer must move before a move can count as a drag.
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // With attachToRoot true the inflated views become children of this FrameLayout, so
            // findViewById below finds them.
            LayoutInflater.from(context).inflate(R.layout.conversation_list_item, this, true);
            actions = findViewById(R.id.conversation_item_actions);
            avatar = (ImageView) findViewById(R.id.conversation_item_photo);
            name = (TextView) findViewById(R.id.conversation_item_name);
            content = (TextView) findViewById(R.id.conversation_item_content);
            time = (TextView) findViewById(R.id.conversation_item_time);
            unread = (TextView) findViewById(R.id.conversation_item_unread);
            ignoreBtn = findViewById(R.id.conversation_item_ignore);
            deleteBtn = findViewById(R.id.conversation_item_delete);
        }

        void setActionsShown(boolean shown) {
            actions.setVisibility(shown ? VISIBLE : GONE);
        }

        void open() {
            // onStartOpen comes before any change; closeAllExcept then closes the other open row,
            // so the listener can hear that row's close between this row's start and finish.
            swipeListener.onStartOpen();
            closeAllExcept(this);
            setActionsShown(true);
            openRow = this;
            openPosition = position;
            swipeListener.onOpen();
        }

        void close() {
            swipeListener.onStartClose();
            setActionsShown(false);
            // Open state is reset only when this row still owns it; closeAllExcept has already
            // cleared it before calling close.
            if (openRow == this) {
                openRow = null;
                openPosition = -1;
            }
            swipeListener.onClose();
        }

        /**
         * While the buttons are hidden every touch on the row's children is taken here, so
         * onTouchEvent sees the whole gesture.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // The buttons keep their own taps while the row is open.
            return actions.getVisibility() != VISIBLE;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Returning true on down claims the gesture, so the move and up events come to
                // this row.
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    isDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getX() - downX;
                    // A drag starts only when horizontal movement passes the slop and exceeds
                    // vertical movement, e.g. dx -20, dy 5 with slop 8 drags, while dx 10, dy 30
                    // does not and the list can scroll.
                    if (!isDragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                        isDragging = true;
                        // Once dragging, the list may no longer take the gesture for vertical
                        // scrolling.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float dx = event.getX() - downX;
                    if (isDragging) {
                        // A left drag opens a closed row and a right drag closes an open one; any
                        // other drag changes nothing.
                        if (dx < 0 && actions.getVisibility() != VISIBLE) {
                            open();
                        } else if (dx > 0 && actions.getVisibility() == VISIBLE) {
                            close();
                        }
                    } else if (getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) getParent();
                        int listPosition = list.getPositionForView(this);
                        // INVALID_POSITION means the view is no longer a child of the list, so no
                        // click is sent.
                        if (listPosition != AdapterView.INVALID_POSITION) {
                            list.performItemClick(this, listPosition, getItemId(position));
                        }
                    }
                    isDragging = false;
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture only clears the drag flag; the buttons keep their state.
                    isDragging = false;
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Told when a row's buttons start and finish opening or closing, and when "delete" or "ignore"
     * is tapped, with the row's adapter position.
     */
    public interface SwipeLayoutListener {
        /**
         * Both button callbacks receive the adapter position, which getItem and getItemKey resolve
         * to the conversation.
         */
        void onDeleted(int position);

        void onIgnored(int position);

        void onStartOpen();

        void onStartClose();

        void onOpen();

        void onClose();
    }
}
