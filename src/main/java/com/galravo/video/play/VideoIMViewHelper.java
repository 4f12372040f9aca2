/*
 * Connects a live-video chat room on the Hyphenate (EMClient) SDK to chat views on one activity,
 * through one instance shared across the process. init stores the user's name and gender, joins
 * the room and wires up the views. Only after a successful join is messageListener registered. It
 * decodes incoming text bodies as JSON VideoIMModel and appends them to messages, which one
 * adapter shows in both the portrait and the landscape ListView. Command bodies are parsed into
 * ProblemModel and routed to the OnVideoIMCallback. SDK callbacks reach the views only through
 * handler. onDestroy leaves the room and drops the shared instance, so the next getInstance builds
 * a fresh helper.
 */
package com.galravo.video.play;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galravo.video.BaseActivity;
import com.galravo.video.BaseApplication;
import com.galravo.video.R;
import com.galravo.video.request.model.LoginUserInfo;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;

import java.util.ArrayList;
import java.util.List;

import unnamed.DisplayUtils;
import unnamed.Logger;

public class VideoIMViewHelper {
    /**
     * Created lazily by getInstance and set back to null in onDestroy, so a later screen starts
     * again with new joinTime, firstJoin and message state.
     */
    private static VideoIMViewHelper instance;
    private BaseActivity activity;

    //数据
    private List<VideoIMModel> messages;

    //View
    private ListView listView;
    private ImageView praiseButton;
    private TextView sendButton;
    private EditText inputEdit;
    private VideoIMAdapter adapter;
    /**
     * Uses the same adapter as listView, so portrait and landscape always show the same rows and
     * are refreshed together.
     */
    private ListView landListView;
    /**
     * Both listener methods drop any message whose SDK timestamp is earlier than this. init and
     * every joinChatRoom call reset it, so history from before the latest join is never shown.
     */
    private long joinTime = System.currentTimeMillis();
    /**
     * While this is null, onCmdMessageReceived stops at the first command that passes the time and
     * body checks, and nothing after it in that batch is handled.
     */
    private OnVideoIMCallback callback;

    private String chatRoomId;

    private String videoTitle;

    //Style
    private boolean lightOff;
    /**
     * A single span object is shared by the message part of every row. lightChange and
     * screenChange replace it instead of changing it, and then refresh the list.
     */
    private ForegroundColorSpan contentSpan;
    /**
     * Stored in pixels, since the adapter applies it with COMPLEX_UNIT_PX.
     */
    private float textSize;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the helper. SDK
     * callbacks post their view and list work here.
     */
    private Handler handler = new Handler();
    private String nickName = "";
    private int userGender = 1;
    /**
     * Makes sure the welcome line appears only after the first successful join of this instance,
     * even if joinChatRoom runs again.
     */
    private boolean firstJoin = true;

    /**
     * Registered only in joinChatRoom's success callback and removed in leaveChatRoom.
     */
    private EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> list) {
            Logger.d("VideoIMViewHelper", " [onMessageReceived] list = " + list);
            final List<VideoIMModel> datas = new ArrayList<>();
            for (EMMessage msg : list) {
                // ignore messages sent before joining the room
                if (msg.getMsgTime() < joinTime) {
                    continue;
                }
                EMMessageBody body = msg.getBody();
                if (body instanceof EMTextMessageBody) {
                    EMTextMessageBody textMessageBody = (EMTextMessageBody) body;
                    String message = textMessageBody.getMessage();
                    VideoIMModel messageModel = null;
                    try {
                        // A body that is not valid JSON is logged and skipped. A null result, for
                        // example from an empty body, is caught by the check below, so only parsed
                        // models reach the list.
                        messageModel = JSON.parseObject(message, VideoIMModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (messageModel != null) {
                        datas.add(messageModel);
                    }
                }
            }
            // The whole batch is appended in one step, which means one adapter refresh per SDK
            // delivery. This happens even when every message was filtered out.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRemoteMessages(datas);
                }
            });
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
            Logger.i("VideoIMViewHelper", " [onCmdMessageReceived] list = " + list);
            for (EMMessage msg : list) {
                if (msg.getMsgTime() < joinTime) {
                    continue;
                }
                EMMessageBody body = msg.getBody();
                if (!(body instanceof EMCmdMessageBody)) {
                    continue;
                }
                EMCmdMessageBody cmdMessageBody = (EMCmdMessageBody) body;

                String action = cmdMessageBody.action();
                Logger.i("VideoIMViewHelper", " action = " + action);
                if (callback == null) {
                    break;
                }
                try {
                    // Parsing runs on the SDK thread and dispatch runs on handler. The praise
                    // check on videoCmdAction comes first, then msgType picks topic or answer. If
                    // model is null or nothing matches, run either throws inside its own try or
                    // does nothing.
                    final ProblemModel model = JSON.parseObject(action, ProblemModel.class);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ProblemModel.ACTION_PRAISE.equals(model.videoCmdAction)) {
                                    callback.praiseHandler();
                                } else if (ProblemModel.TYPE_TOPIC.equals(model.msgType)) {
                                    callback.topicHandler(model);
                                } else if (ProblemModel.TYPE_ANSWER.equals(model.msgType)) {
                                    callback.answerHandler(model);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {

        }
    };

    private VideoIMViewHelper() {

    }

    /**
     * Returns the shared helper and builds it on the first call.
     */
    public static VideoIMViewHelper getInstance() {
        if (instance == null) {
            instance = new VideoIMViewHelper();
        }
        return instance;
    }

    /**
     * joinChatRoom starts before the views are looked up. The welcome line it may show is posted
     * through handler, so when init runs on that handler's thread the post cannot run until init
     * has returned and the views are assigned.
     */
    public void init(final BaseActivity context, String chatRoomId, String videoTitle) {
        LoginUserInfo userInfo = BaseApplication.getInstance().loginUserInfo;
        if (userInfo != null) {
            // String.valueOf turns a null nickName into the text "null" rather than leaving it
            // null.
            nickName = String.valueOf(userInfo.nickName);
            userGender = userInfo.gender;
        }
        this.chatRoomId = chatRoomId;
        this.joinTime = System.currentTimeMillis();
        this.videoTitle = videoTitle;
        joinChatRoom();

        activity = context;
        landListView = context.findViewById(R.id.video_im_list_land);
        landListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        landListView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.dp_10));
        // The listener removes itself, so the sizing runs once, on the first draw pass. If the
        // screen reports 1080 wide and 1920 high, the list becomes 960 wide and 360 tall.
        // Returning true lets that draw go ahead.
        landListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                landListView.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams params = landListView.getLayoutParams();
                params.height = DisplayUtils.getScreenWidth(activity) / 3;
                params.width = DisplayUtils.getScreenHeight(activity) / 2;
                landListView.setLayoutParams(params);
                return true;
            }
        });
        listView = context.findViewById(R.id.video_im_list);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.dp_20));
        adapter = new VideoIMAdapter();
        listView.setAdapter(adapter);
        landListView.setAdapter(adapter);
        sendButton = context.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = inputEdit.getText().toString();
                // This caps the input length. A 150-character input keeps its first 100 characters.
                if (msg.length() > 100) {
                    msg = msg.substring(0, 100);
                }
                // The message is echoed locally right away instead of waiting for the send result.
                // A failure only raises a toast through sendMessage's callback.
                sendMessage(msg, VideoIMViewHelper.this.chatRoomId);
                showMessage(new VideoIMModel(nickName, msg, userGender));
                context.hideSoftInput();
                inputEdit.clearFocus();
            }
        });
        praiseButton = context.findViewById(R.id.btn_zan);
        inputEdit = context.findViewById(R.id.im_input);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the praise button and any text shows the send button.
                // Clearing the field in showMessage therefore switches back to praise.
                if (TextUtils.isEmpty(s)) {
                    sendButton.setVisibility(View.GONE);
                    praiseButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    praiseButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sets the list, input bar and divider colours for dark or light mode. It also resets the
     * message colour, then redraws the rows with that new span.
     */
    public void lightChange(boolean isOff) {
        lightOff = isOff;
        if (isOff) {
            listView.setBackgroundColor(activity.getResources().getColor(R.color.color_393c55));
            activity.findViewById(R.id.video_input).setBackgroundColor(activity.getResources().getColor(R.color.color_32344d));
            activity.findViewById(R.id.line_space).setBackgroundColor(activity.getResources().getColor(R.color.color_8d8d8d));
            inputEdit.setTextColor(activity.getResources().getColor(R.color.color_56597d));
        } else {
            listView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            activity.findViewById(R.id.video_input).setBackgroundColor(activity.getResources().getColor(R.color.color_f4f4f4));
            activity.findViewById(R.id.line_space).setBackgroundColor(activity.getResources().getColor(R.color.color_dddddd));
            inputEdit.setTextColor(activity.getResources().getColor(R.color.color_b5b5bd));
        }
        if (lightOff) {
            contentSpan = new ForegroundColorSpan(Color.WHITE);
        } else {
            contentSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.color_9c9da6));
        }
        refreshList();
    }

    /**
     * Landscape always gets white message text at the 13sp size. Portrait gets 12sp, with white
     * text only while lightOff is set and grey text otherwise.
     */
    public void screenChange(boolean isLand) {
        if (isLand) {
            contentSpan = new ForegroundColorSpan(Color.WHITE);
            textSize = activity.getResources().getDimension(R.dimen.sp_13);
        } else {
            textSize = activity.getResources().getDimension(R.dimen.sp_12);
            if (lightOff) {
                contentSpan = new ForegroundColorSpan(Color.WHITE);
            } else {
                contentSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.color_9c9da6));
            }
        }
        refreshList();
    }

    /**
     * Setting activity to null makes a late send-failure post skip its toast. The listener is
     * removed inside leaveChatRoom before messageListener is set to null.
     */
    public void onDestroy() {
        leaveChatRoom();
        activity = null;
        if (messages != null) {
            messages.clear();
            messages = null;
        }
        messageListener = null;
        instance = null;
    }

    /**
     * Does nothing when chatRoomId is empty. A failed join is only logged, so no listener is added
     * and no messages arrive.
     */
    public void joinChatRoom() {
        if (!TextUtils.isEmpty(chatRoomId)) {
            joinTime = System.currentTimeMillis();
            EMClient.getInstance().chatroomManager().joinChatRoom(chatRoomId, new EMValueCallBack<EMChatRoom>() {
                @Override
                public void onSuccess(EMChatRoom emChatRoom) {
                    Logger.d("VideoIMViewHelper", "joinChatRoom onSuccess");
                    EMClient.getInstance().chatManager().addMessageListener(messageListener);
                    if (firstJoin) {
                        firstJoin = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(videoTitle)) {
                                    // The empty user name makes the adapter draw this line with no
                                    // "name:" prefix, and gender 1 gives it the non-female head
                                    // colour.
                                    showMessage(new VideoIMModel("","欢迎来到"+videoTitle+"直播课",1));
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Logger.d("VideoIMViewHelper", "joinChatRoom fail");
                }
            });
        }
    }

    /**
     * The null check is needed because onDestroy clears messageListener.
     */
    public void leaveChatRoom() {
        if (messageListener != null) {
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        }
        EMClient.getInstance().chatroomManager().leaveChatRoom(chatRoomId);
    }

    /**
     * Sends a command body whose videoCmdAction is "praise" to the room, with the nickname as
     * sender. Receivers handle it in onCmdMessageReceived. Nothing local is triggered here.
     */
    public void clickPraise() {
        EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmdMsg.setChatType(EMMessage.ChatType.ChatRoom);
        String action = "{\"videoCmdAction\":\"praise\"}";

        EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
        cmdMsg.setFrom(nickName);
        cmdMsg.setTo(chatRoomId);
        cmdMsg.addBody(cmdBody);
        EMClient.getInstance().chatManager().sendMessage(cmdMsg);
    }

    /**
     * Empty text is not sent. The body is the JSON of a VideoIMModel, which is the same shape that
     * onMessageReceived parses on other clients.
     */
    private void sendMessage(String msg, String roomId) {
        if (!TextUtils.isEmpty(msg)) {
            VideoIMModel messageModel = new VideoIMModel(nickName, msg, userGender);
            final EMMessage message = EMMessage.createTxtSendMessage(JSON.toJSONString(messageModel), roomId);
            message.setChatType(EMMessage.ChatType.ChatRoom);
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    Logger.d("VideoIMViewHelper", "[sendMessage] onSuccess");
                }

                @Override
                public void onError(int code, String error) {
                    Logger.e("VideoIMViewHelper", "[sendMessage] onError");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check is needed because the error callback can arrive after
                            // onDestroy has cleared activity.
                            if (activity != null) {
                                activity.showToast("发送失败");
                            }
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {

                }
            });
            EMClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * addMessage and addMessages pass in the same list they just changed, so in practice this is
     * just a refresh after the change.
     */
    private void setMessages(List<VideoIMModel> datas) {
        messages = datas;
        refreshList();
    }

    private void addMessage(VideoIMModel data) {
        // messages starts as null and is created on the first add. onDestroy clears it and sets it
        // back to null.
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(data);
        setMessages(messages);
    }

    private void addMessages(List<VideoIMModel> datas) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.addAll(datas);
        setMessages(messages);
    }

    /**
     * Notifies the shared adapter, then scrolls both lists to the last row so the newest message
     * stays in view.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        if (messages != null) {
            listView.setSelection(messages.size() - 1);
            landListView.setSelection(messages.size() - 1);
        }
    }

    /**
     * Used for the local echo and for the welcome line. Clearing the input also swaps the send
     * button back to praise through the TextWatcher.
     */
    private void showMessage(VideoIMModel data) {
        addMessage(data);
        inputEdit.setText("");
    }

    private void onRemoteMessages(List<VideoIMModel> datas) {
        addMessages(datas);
    }

    public void setOnVideoIMCallback(OnVideoIMCallback onVideoIMCallback) {
        this.callback = onVideoIMCallback;
    }

    /**
     * Reads the outer messages, contentSpan and textSize on every bind, so changes to those fields
     * show up after refreshList.
     */
    class VideoIMAdapter extends BaseAdapter {
        private ForegroundColorSpan mHeadSpanF;
        private ForegroundColorSpan mHeadSpanM;
        private float mLineSpace;

        /**
         * Both head colours are fixed here. The content span and text size set here are only
         * starting values, which a later lightChange or screenChange replaces.
         */
        public VideoIMAdapter() {
            super();
            mHeadSpanF = new ForegroundColorSpan(activity.getResources().getColor(R.color.color_f67d7d));
            mHeadSpanM = new ForegroundColorSpan(activity.getResources().getColor(R.color.color_7391eb));
            if (lightOff) {
                contentSpan = new ForegroundColorSpan(Color.WHITE);
            } else {
                contentSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.color_9c9da6));
            }
            mLineSpace = activity.getResources().getDimension(R.dimen.dp_20);
            textSize = activity.getResources().getDimension(R.dimen.sp_12);
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public VideoIMModel getItem(int position) {
            // Called only for positions below getCount, so messages is non-null whenever this
            // runs.
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Line spacing is applied only when a row view is first made. The text size is set on
            // every bind, so recycled rows follow a size change.
            if (convertView == null) {
                TextView textView = new TextView(activity);
                textView.setLineSpacing(mLineSpace, 0);
                convertView = textView;
            }
            ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            VideoIMModel data = getItem(position);
            // For user "Ann" and message "hi", head becomes "Ann:  " and the text becomes "Ann:
            // hi". The head colour covers positions 0 to 6 and contentSpan covers 6 to 8. An empty
            // name adds no prefix.
            String head = data.userName;
            if(!TextUtils.isEmpty(head)) {
                head = head + ":  ";
            }
            String content = data.message;
            String textMsg = head + content;
            try{
                SpannableString span = new SpannableString(textMsg);
                // Gender 2 gets the first head colour and every other value gets the second.
                if(data.userGender == 2) {
                    span.setSpan(mHeadSpanF, 0, head.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    span.setSpan(mHeadSpanM, 0, head.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                span.setSpan(contentSpan, head.length(), head.length() + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView)convertView).setText(span);
            }catch(Exception e){
                // A null userName or message makes a length call above throw. The row then falls
                // back to the joined text with no colours.
                e.printStackTrace();
                ((TextView)convertView).setText(textMsg);
            }
            return convertView;
        }

        /**
         * Together with isEnabled, this marks every row as not clickable, so taps on the chat do
         * nothing.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * The JSON wire format for chat text. fastjson fills the public fields through the no-argument
     * constructor when parsing, and reads them when sending.
     */
    public static class VideoIMModel {
        public int userGender;
        public String message;
        public String userName;

        public VideoIMModel() {
        }

        public VideoIMModel(String userName, String message, int userGender) {
            this.userName = userName;
            this.message = message;
            this.userGender = userGender;
        }
    }

    /**
     * Every method is called on handler's thread from onCmdMessageReceived, and any exception it
     * throws is caught and printed there.
     */
    public interface OnVideoIMCallback {
        void praiseHandler();

        void topicHandler(ProblemModel model);

        void answerHandler(ProblemModel model);
    }
}
