/*
 * Shows the current organization's conversations in a swipe-enabled list that has separate
 * loading, empty and list layouts. A ConversationPresenter fetches the data and calls back through
 * the IViewListener methods, and each callback posts its UI work to the main thread. While the
 * list is scrolling, new data and unread-count redraws are held in pendingConversations and
 * needUpdateList, then applied once scrolling goes idle. Swipe-menu callbacks set isIntercept,
 * which blocks list touches while a menu is opening or closing. The first visible row is kept
 * across pause and state save, and the list scrolls back to it after the next data load.
 */
package com.privalio.ui.home.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.privalio.R;
import com.privalio.common.util.DialogUtil;
import com.privalio.common.util.DisplayUtil;
import com.privalio.common.util.ToastUtil;
import com.privalio.ui.base.fragment.ParentFragment;
import com.privalio.ui.chat.activity.ChatActivity;
import com.privalio.ui.customize.RightMenuItem;
import com.privalio.ui.customize.notification.CommonNotification;
import com.privalio.ui.home.activity.HomeActivity;
import com.privalio.ui.home.adapter.ConversationListAdapter;
import com.privalio.ui.search.activity.SearchCVSActivity;

import io.bravitra.starfish.StarfishSDKApplication;
import io.bravitra.starfish.common.util.CommonUtil;
import io.bravitra.starfish.logic.client.AsyncCallback;
import io.bravitra.starfish.logic.eventbus.eventbase.EventDelegate;
import io.bravitra.starfish.logic.eventbus.message.EventConversationUpdate;
import io.bravitra.starfish.logic.manager.server.ConversationManager;
import io.bravitra.starfish.logic.model.greendao.Conversation;
import io.bravitra.starfish.logic.model.greendao.Organization;
import io.bravitra.starfish.logic.model.pool.ConversationPool;
import io.bravitra.starfish.logic.model.pool.OrgPool;
import io.bravitra.starfish.ui.base.util.UiThreadUtil;
import io.bravitra.starfish.ui.home.presenter.ConversationPresenter;

import java.util.ArrayList;

/**
 * Acts as the list adapter's swipe listener, so it is told about row deletes, ignores and menu
 * open or close, and as the presenter's view, so it receives data and loading events.
 */
public class ConversationFragment extends ParentFragment implements
    ConversationListAdapter.SwipeLayoutListener,
    ConversationPresenter.IViewListener {
  private PullToRefreshListView conversationView = null; // 聊天列表布局
  private LinearLayout emptyLayout = null; // 无聊天布局
  private RelativeLayout loadingLayout = null; // 数据加载中布局
  private ImageView loadingView = null;
  private ConversationListAdapter conversationAdapter = null; // 聊天
  private Animation loadingAnimation = null; // 加载中动画
  private ConversationPresenter presenter;
  /**
   * First visible row to restore after the next load; -1 means nothing to restore. It is filled
   * from currentLastPosition in onPause and also saved in the state bundle.
   */
  private int lastPosition = -1;
  /**
   * Updated on every scroll callback, so it always holds the latest first visible row.
   */
  private int currentLastPosition = -1;
  private boolean isIntercept = false;   // 滑动菜单开合过程中拦截列表的触摸事件
  /**
   * Makes the initial auto-scroll for long lists happen only once for this fragment instance.
   */
  private boolean hasUpdatePosition = false;
  private static final String EXTRA_LAST_POSITION = "extra_last_position";
  /**
   * While true, the loading and empty layouts are not shown.
   */
  private boolean isErrorShowing = false;
  private boolean isOnScrolling = false;
  /**
   * Set when an update arrives during a scroll, so the scroll-idle callback knows to apply it.
   */
  private boolean needUpdateList = false;
  private ArrayList<Conversation> pendingConversations;

  /**
   * Minimum item count that triggers the one-time auto-scroll in initConversationListPosition.
   */
  private static final int NUM_OF_LIST_ITEM = 7;

  @Override public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    // The presenter must exist before onResume calls updateFragment, which calls into it.
    presenter = new ConversationPresenter(this);
    getData(savedInstanceState);
    View view = inflater.inflate(R.layout.conversation_fragment, container, false);
    initView(view);
    // Posted to the UI thread, so it runs after the view has been returned and attached.
    showLoadingLayout();

    return view;
  }

  @Override public void onSaveInstanceState(final Bundle outState) {
    // onPause has already copied currentLastPosition into lastPosition, so this saves the row
    // visible at pause time.
    outState.putInt(EXTRA_LAST_POSITION, lastPosition);
    super.onSaveInstanceState(outState);
  }

  @Override public void onViewStateRestored(final Bundle savedInstanceState) {
    getData(savedInstanceState);
    super.onViewStateRestored(savedInstanceState);
  }

  @Override public void onResume() {
    super.onResume();
    if (conversationAdapter != null) {
      // Passes the adapter a null list and redraws before updateFragment asks the presenter for
      // fresh data.
      conversationAdapter.setConversations(null);
      conversationAdapter.notifyDataSetChanged();
    }
    updateFragment();
    // 进入消息列表，清除通知
    if (CommonUtil.isValid(StarfishSDKApplication.getContext())) {
      CommonNotification.clearNotification(StarfishSDKApplication.getContext());
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Stores the scroll position here so it survives a restore and can be applied in
    // initConversationListPosition.
    lastPosition = currentLastPosition;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (presenter != null) {
      presenter.onDestroy();
    }
  }

  private void getData(Bundle bundle) {
    // Without the key, lastPosition keeps its current value (-1 by default).
    if (bundle != null && bundle.containsKey(EXTRA_LAST_POSITION)) {
      lastPosition = bundle.getInt(EXTRA_LAST_POSITION);
    }
  }

  private void initView(View view) {
    loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
    LinearInterpolator lin = new LinearInterpolator();
    loadingAnimation.setInterpolator(lin);
    loadingLayout = (RelativeLayout) view.findViewById(R.id.page_loading_layout);
    loadingView = (ImageView) view.findViewById(R.id.loading_icon);
    emptyLayout = (LinearLayout) view.findViewById(R.id.conversation_empty);
    conversationAdapter = new ConversationListAdapter(getActivity(), this);
    conversationView = (PullToRefreshListView) view.findViewById(R.id.conversation_list);
    // Pull-to-refresh gestures are turned off.
    conversationView.setMode(PullToRefreshBase.Mode.DISABLED);
    conversationView.setAdapter(conversationAdapter);
    conversationView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
      @Override public void onLastItemVisible() {
      }
    });

    conversationView.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // 滚动状态改变时的回调
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // 列表滚动中
          isOnScrolling = true;
        } else {
          isOnScrolling = false;
          // Applies any update that arrived during the scroll. If pendingConversations fails
          // CommonUtil.isValid, the current data is only redrawn; the empty or list layout is not
          // switched here.
          if (needUpdateList) {
            needUpdateList = false;
            if (CommonUtil.isValid(pendingConversations)) {
              conversationAdapter.setConversations(pendingConversations);
              pendingConversations = null;
            }
            conversationAdapter.notifyDataSetChanged();
          }
        }
      }

      @Override public void onScroll(final AbsListView view, final int firstVisibleItem,
          final int visibleItemCount,
          final int totalItemCount) {
        // Records the first visible row, which onPause saves.
        currentLastPosition = firstVisibleItem;
      }
    });

    conversationView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        // Refreshing is ended by loadingConversationComplete once the presenter finishes
        // getMoreConversation.
        conversationView.setRefreshing();
        presenter.getMoreConversation();
      }
    });

    conversationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(final AdapterView<?> parent, final View view,
          final int position,
          final long id) {
        // The list position is shifted down by one to get the adapter index, and adapter index 0
        // opens search. For example, tapping position 3 gives index 2: if that row's swipe menu is
        // open, every menu is closed; otherwise the chat for index 2 opens.
        if (position - 1 == 0) {
          gotoSearchActivity();
        } else if (conversationAdapter.isOpen(position - 1)) {
          conversationAdapter.closeAllExcept(null);
        } else {
          goChatActivity(position - 1);
        }
      }
    });

    conversationView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(final View v, final MotionEvent event) {
        // Returning true consumes the touch, so the list does not scroll or click while a swipe
        // menu is animating.
        return isIntercept;
      }
    });
  }

  @Override public void showNoMoreConversation() {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {

      }
    });
  }

  @Override public void loadingConversationComplete() {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {
        conversationView.onRefreshComplete();
      }
    });
  }

  private void goChatActivity(int position) {
    // Without a current organization the tap does nothing.
    Organization curOrganization = OrgPool.getInstance().getCurrentOrganization();
    if (curOrganization != null) {
      Intent intent = new Intent(getActivity(), ChatActivity.class);
      intent.putExtra("extra_conversation_key",
          conversationAdapter.getItemKey(position));
      intent.putExtra("extra_org_id", curOrganization.getId());
      getActivity().startActivity(intent);
    }
  }

  private void gotoSearchActivity() {
    Intent intent = new Intent(getActivity(), SearchCVSActivity.class);
    startActivity(intent);
    // Swaps the default activity transition for the fragment's own enter and stay animations.
    getActivity().overridePendingTransition(R.anim.showpop_come_in, R.anim.stay_vanish);
  }

  @Override public void updateConversation(final ArrayList<Conversation> conversationList) {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {
        // During a scroll the list is not swapped. The new data is stored and applied by
        // onScrollStateChanged once the scroll is idle.
        if (!isOnScrolling) {
          conversationAdapter.setConversations(conversationList);
          conversationAdapter.notifyDataSetChanged();
          // Uses the adapter's count after the new list is set to choose between the list layout
          // and the empty layout.
          if (conversationAdapter.getCount() > 0) {
            showConversation();
            initConversationListPosition();
          } else {
            showConversationEmptyLayout();
          }
        } else {
          needUpdateList = true;
          pendingConversations = conversationList;
        }
      }
    });
  }

  /**
   * Synchronized so two callers cannot enter presenter.updateFragment at the same time through
   * this fragment.
   */
  @Override synchronized public void updateFragment() {
    presenter.updateFragment();
  }

  private void initConversationListPosition() {
    // The two branches are exclusive. If the one-time auto-scroll runs, any saved lastPosition is
    // left for a later update.
    if (conversationAdapter.getCount() >= NUM_OF_LIST_ITEM && !hasUpdatePosition) {
      hasUpdatePosition = true;
      UiThreadUtil.postDelayed(new Runnable() {
        @Override public void run() {
          // Scrolls so that list position 1 starts 48dp above the top edge. The 50 ms delay lets
          // the list first process the data change that was just notified.
          conversationView.getRefreshableView().smoothScrollToPositionFromTop(1,
              -DisplayUtil.dip2px(getActivity(), 48.0f));
        }
      }, 50);
    } else if (lastPosition > 0) {
      UiThreadUtil.postDelayed(new Runnable() {
        @Override public void run() {
          // Restores the saved row once, then resets it to -1 so later updates do not jump back to
          // it.
          conversationView.getRefreshableView().setSelection(lastPosition);
          lastPosition = -1;
        }
      }, 50);
    }
  }

  @Override public ArrayList<RightMenuItem> getMenuItemList() {
    return null;
  }

  @Override public void conversationUnreadCountUpdate() {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {
        // Same deferral rule as updateConversation, but only a redraw is needed because the list
        // itself has not changed.
        if (!isOnScrolling) {
          conversationAdapter.notifyDataSetChanged();
        } else {
          needUpdateList = true;
        }
      }
    });
  }

  private void showLoadingLayout() {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {
        // The loading, empty and list layouts are switched so that exactly one is visible. All
        // three show methods run on the UI thread.
        if (!isErrorShowing) {
          emptyLayout.setVisibility(View.GONE);
          loadingLayout.setVisibility(View.VISIBLE);
          loadingView.startAnimation(loadingAnimation);
          conversationView.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override public void showConversationEmptyLayout() {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {
        if (!isErrorShowing) {
          // Stops the loading spinner that showLoadingLayout started.
          loadingAnimation.cancel();
          loadingLayout.setVisibility(View.GONE);
          emptyLayout.setVisibility(View.VISIBLE);
          conversationView.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * 显示聊天列表
   */
  private void showConversation() {
    UiThreadUtil.post(new Runnable() {
      @Override public void run() {
        loadingAnimation.cancel();
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        conversationView.setVisibility(View.VISIBLE);
      }
    });
  }

  private void deleteConversation(String cvsKey) {
    // The loading dialog opened in onDeleted is closed in onFinish. On success, the bottom bar
    // unread count is updated and the presenter reloads the list.
    ConversationManager.deleteConversation(OrgPool.getInstance().getCurrentOrgID(), cvsKey,
        new AsyncCallback() {
          @Override public void onSuccess(String strJsonData) {
            UiThreadUtil.post(new Runnable() {
              @Override public void run() {
                sendBroadcastUpdateBottomBar();
                presenter.updateConversation();
              }
            });
          }

          @Override public void onFailure(int errorCode) {
            UiThreadUtil.post(new Runnable() {
              @Override public void run() {
                ToastUtil.showToast(
                    StarfishSDKApplication.getContext().getString(R.string.TIP_INTERNET_BAD));
              }
            });
          }

          @Override public void onFinish() {
            UiThreadUtil.post(new Runnable() {
              @Override public void run() {
                DialogUtil.dismissLoadingDialog();
              }
            });
          }
        });
  }

  @Override public String getFragmentTitle() {
    return getString(R.string.bottombar_org_conversation);
  }

  @Override public String getFragmentTag() {
    return "Conversation";
  }

  @Override public Drawable getIconDrawableSelector() {
    return getResources().getDrawable(R.drawable.bottombar_conversation_selector);
  }

  @Override public Drawable getDrawableIcon() {
    return getResources().getDrawable(R.drawable.bottombar_conversation);
  }

  @Override public Drawable getPressDrawableIcon() {
    return getResources().getDrawable(R.drawable.bottombar_conversation_pressed);
  }

  @Override public void onDeleted(int position) {
    DialogUtil.showLoadingDialog(getActivity(), R.string.TIP_DELETE);
    // The row is taken from the adapter at the given position; a null item skips the delete.
    Conversation conversation = conversationAdapter.getItem(position);
    if (conversation != null) {
      deleteConversation(conversation.getKey());
    }
  }

  @Override public void onIgnored(int position) {
    DialogUtil.showLoadingDialog(getActivity(), R.string.TIP_INGORE);
    Conversation conversation =
        ConversationPool.getInstance().getConversationList().get(position - 1);
    if (conversation != null) {
      ConversationManager.updateConversation(OrgPool.getInstance().getCurrentOrgID(),
          conversation.getKey(), new AsyncCallback() {
            @Override public void onSuccess(String strJsonData) {
              UiThreadUtil.post(new Runnable() {
                @Override public void run() {
                  sendBroadcastUpdateBottomBar();
                  // On success only the list is redrawn; the presenter does not reload it, unlike
                  // after a delete.
                  conversationAdapter.notifyDataSetChanged();
                }
              });
            }

            @Override public void onFailure(int errorCode) {
              UiThreadUtil.post(new Runnable() {
                @Override public void run() {
                  ToastUtil.showToast(
                      StarfishSDKApplication.getContext().getString(R.string.TIP_INTERNET_BAD));
                }
              });
            }

            @Override public void onFinish() {
              UiThreadUtil.post(new Runnable() {
                @Override public void run() {
                  DialogUtil.dismissLoadingDialog();
                }
              });
            }
          });
    }
  }

  @Override public void onStartOpen() {
    // Both start callbacks block list touches until onOpen or onClose clears the flag.
    isIntercept = true;
  }

  @Override public void onStartClose() {
    isIntercept = true;
  }

  @Override public void onOpen() {
    isIntercept = false;
  }

  @Override public void onClose() {
    isIntercept = false;
  }

  @Override public int getRightMenuIcon() {
    return R.drawable.menu_overflow_selector;
  }

  public void sendBroadcastUpdateBottomBar() {
    // Sends a conversation-update event for the current organization so other listeners, such as
    // the bottom bar, can refresh.
    EventDelegate.sendEventMsg(
        new EventConversationUpdate(OrgPool.getInstance().getCurrentOrgID(), 1));
  }
}
