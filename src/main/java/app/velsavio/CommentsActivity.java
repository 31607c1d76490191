/*
 * Shows the comments of one quest, lets the user post new ones and lets them swipe away their own.
 * fetchComments, commentAdd and deleteComment each build a multipart POST carrying the user id, a
 * random counter and an MD5 auth key, send it with OkHttp, and pass UI changes back through the
 * main-thread handler. CommentAdapter renders each comment as the author's handle followed by the
 * text, with bold clickable spans for the handle and for each mention, and new comments go in at
 * the top. After a post or a delete, the new count is written under the quest id into static maps
 * of three other activities. The posting flag stops a second submit while one is in flight.
 */
package app.velsavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import errors.reporting.core.ErrorLogger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONException;
import org.json.JSONObject;

import app.velsavio.model.Comment;

public class CommentsActivity extends android.support.v7.app.AppCompatActivity {

	/**
	 * Created in onCreate; its list stays null until the fetch response is handed to it through
	 * setComments.
	 */
	private CommentAdapter commentAdapter;
	/**
	 * Last list received from the server; it is still null when onCreate builds the adapter and is
	 * only filled later, from an OkHttp thread.
	 */
	private ArrayList<Comment> comments;
	/**
	 * Bound to the main looper, so network callbacks, which OkHttp runs off the UI thread, can
	 * touch views and the adapter through it.
	 */
	private Handler handler;
	private RecyclerView commentsRecyclerView;
	/**
	 * The stored "ID" preference, or "0" when none is saved; it is parsed as an int for the auth
	 * key and decides which rows may be swiped.
	 */
	private String userId;
	/**
	 * Taken from the "quest_id" intent extra; sent with the fetch and add requests and used as the
	 * key into the shared comment-count maps.
	 */
	private String questId;
	private MultiAutoCompleteTextView commentInput;
	/**
	 * True from the moment a comment is sent until its request fails or its response is handled on
	 * the main thread; while true, commentAdd returns without sending.
	 */
	private boolean posting;
	/**
	 * Shown when the fetch returns no comments or a delete leaves zero, and hidden again once a
	 * comment is added.
	 */
	private View emptyView;

	/**
	 * Loads the quest's comments once. On a status of "1" it builds a new list from the "res"
	 * array, shows the empty view if that list is empty, and hands the list to the adapter on the
	 * main thread; other statuses and unparsable bodies leave the current list as it is.
	 */
	private void fetchComments() {

		String baseUrl = getString(R.string.API_BASE_URL);
		String commentsRoute = getString(R.string.API_ROUTE_GET_COMMENTS);

		// The counter is 0 to 9. Example: counter 3 and id "42" give the source "126" followed by
		// the salt, whose MD5 hex is sent as auth_key, with the counter sent as its own field.
		int counter = new Random().nextInt(10);
		String userId = getSharedPreferences("default",
				MODE_PRIVATE).getString("ID", "0");

		// The auth key is a hash of the user id times a random counter, followed by a salt
		String keyHashSrc = (long)(counter * Integer.parseInt(userId)) +
				AppUtils.AUTH_SALT;

		OkHttpClient client = new OkHttpClient();
		MultipartBody.Builder formBuilder = new MultipartBody.Builder();
		formBuilder.setType(MultipartBody.FORM);
		formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
		formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(keyHashSrc));
		formBuilder.addFormDataPart("counter", String.valueOf(counter));
		formBuilder.addFormDataPart(getString(R.string.API_KEY_QUEST_ID), questId);
		MultipartBody formBody = formBuilder.build();

		Request.Builder builder = new Request.Builder();
		builder.url(baseUrl + commentsRoute);

		// The later post call sets formBody as the body, so the multipart form is what is sent,
		// not this empty one.
		RequestBody body = RequestBody.create(null, new byte[]{});
		builder.method("POST", body);
		builder.post(formBody);

		Request request = builder.build();
		try {
			// enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
			// thread.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws EOFException, InterruptedIOException,
						ProtocolException, StreamResetException, IOException {
					try {
						JSONObject object = new JSONObject(response.body().string());
						if (object.getString("status").equals("1")) {
                            ArrayList<Comment> newComments =
                                    new ArrayList<Comment>();
                            // Items keep the server's order: element i of "res" becomes index i of
                            // the list.
                            for(int i = 0; i < object.getJSONArray("res").length(); i++) {
                                newComments.add(i, new Comment(object.getJSONArray("res").getJSONObject(i)));
                            }

                            if (newComments.size() == 0) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            // The adapter receives this same list object, so its later adds and
                            // removals also change the list held in this field.
                            comments = newComments;
                            handler.post(new Runnable() {
								public void run() {
									commentAdapter.setComments(comments);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click handler for the send control. Text of 3 to 499 characters is accepted; an empty box,
	 * one or two characters, or 500 and more each show a snackbar instead. Example: "ok" has
	 * length 2 and gets the minimum-length message.
	 */
	public void commentAdd(View v) {
		if (commentInput.getText().toString().length() < 1) {
			AppUtils.showSnackbar(commentInput, "Write something",
					false);
		} else if (commentInput.getText().toString().length() < 3) {
			AppUtils.showSnackbar(commentInput, "Comment has to be at least 3 characters", false);
		} else if (commentInput.getText().toString().length() > 499) {
			AppUtils.showSnackbar(commentInput, "Write less", false);
		} else {
			// Ignores taps while an earlier comment is still being sent, so the same text is not
			// posted twice.
			if (posting)
				return;

			try {
				JSONObject properties = new JSONObject();
                properties.put("quest_id", questId);
                properties.put("comment", commentInput.getText().toString());
				VelsaVioApplication.analytics.track("CommentAdd", properties);
			} catch (JSONException ignored) {
			}

            // Scrolls to the top, where addComment will insert the new row.
            commentsRecyclerView.smoothScrollToPosition(0);
            posting = true;

            String baseUrl = getString(R.string.API_BASE_URL);
            String commentsRoute = getString(R.string.API_ROUTE_COMMENTS_ADD);

            // Same auth scheme as fetchComments, but this uses the userId field read in onCreate,
            // and the form also carries the comment text.
            int counter = new Random().nextInt(10);
            String keyHashSrc = (long)(counter * Integer.parseInt(userId)) +
                    AppUtils.AUTH_SALT;

            OkHttpClient client = new OkHttpClient();
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(keyHashSrc));
            formBuilder.addFormDataPart("counter", String.valueOf(counter));
            formBuilder.addFormDataPart(getString(R.string.API_KEY_QUEST_ID), questId);
            formBuilder.addFormDataPart("comment", commentInput.getText().toString());
            MultipartBody formBody = formBuilder.build();

            Request.Builder builder = new Request.Builder();
            builder.url(baseUrl + commentsRoute);

            RequestBody body = RequestBody.create(null, new byte[]{});
            builder.method("POST", body);
            builder.post(formBody);

            Request request = builder.build();
            try {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Resetting the flag allows another attempt; the typed text stays in the
                        // box because nothing clears it on this path.
                        posting = false;
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws EOFException, InterruptedIOException, ProtocolException,
                            StreamResetException, IOException {
                        // The body is read on the worker thread, since reading it can block, and
                        // only the resulting string is passed to the main thread.
                        final String body = response.body().string();

                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    // Cleared before parsing, so a malformed response still allows
                                    // another attempt.
                                    posting = false;
                                    JSONObject object = new JSONObject(body);
                                    // The first element of the response's "comments" array is
                                    // taken as the new comment, and the array's length as the new
                                    // total: a three-element array writes "3" into each of the
                                    // three count maps.
                                    Comment added = new Comment(object.getJSONArray("comments").getJSONObject(0));
                                    commentInput.setText("");
                                    if (emptyView.getVisibility() == View.VISIBLE) {
                                        emptyView.setVisibility(View.GONE);
                                    }

                                    commentAdapter.addComment(added);
                                    commentsRecyclerView.smoothScrollToPosition(0);

                                    int newCount = object.getJSONArray("comments").length();
                                    QuestDetailsActivity.updatedTexts.put(questId, "" + newCount);
                                    BoardDetailsActivity.commentCounts.put(questId, "" + newCount);
                                    SingleQuestDetailActivity.commentCountCache.put(questId, "" + newCount);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ErrorLogger.log(e);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Log.e("hey", e.getMessage());
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Reads the user and quest ids, wires up the list, mention input and swipe-to-delete, starts
     * the fetch and records an analytics event. handler and questId are set before fetchComments
     * runs because its form and its callback use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Comments");

		AppUtils.setToolbarFont(toolbar);

		userId = getSharedPreferences("default",
				MODE_PRIVATE).getString("ID", "0");
		questId = getIntent().getStringExtra("quest_id");
		commentInput = findViewById(R.id.commentEditText);
        emptyView = findViewById(R.id.emptyTextView);

		// now set up the comments stuff
		handler = new Handler(Looper.getMainLooper());

		commentsRecyclerView = findViewById(R.id.commentsRecyclerView);
		commentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The fetch is asynchronous: the adapter starts without a list and
		// receives the comments once the response arrives
		fetchComments();
		commentAdapter = new CommentAdapter(getBaseContext(), comments);
		// Then bind the adapter to the RecyclerView
		commentsRecyclerView.setAdapter(commentAdapter);

		// Mentions are split out by MentionTokenizer and suggested by a MentionAdapter that is
		// given the main-thread handler.
		commentInput.setTokenizer(new MentionTokenizer());
		commentInput.setAdapter(new MentionAdapter(this,
				handler, R.layout.list_item));
		// After a suggestion is picked, the adapter is swapped for a fresh MentionAdapter, so
		// later suggestions come from a new instance.
		commentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                commentInput.setAdapter(null);
                commentInput.setAdapter(new MentionAdapter(CommentsActivity.this,
                        handler, R.layout.list_item));
            }
        });

        // Any touch on the list hides the keyboard; returning false leaves the event to the
        // RecyclerView, so scrolling and clicks still work.
        commentsRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentsRecyclerView.getWindowToken(), 0);
                return false;
            }
        });

        // The instance is not kept in a field; it is given the RecyclerView through its
        // constructor.
        new SwipeActionCallback(this,
                commentsRecyclerView) {
            @Override
            public void addRowButtons(RecyclerView.ViewHolder viewHolder,
                                                List<SwipeButton> list) {
                // Each swipeable row gets one red delete button with an empty label; clicking it
                // deletes the comment at the position passed in.
                SwipeButton button = new SwipeButton("",
                        getResources().getDrawable(R.drawable.ic_delete_white_24dp),
                        getResources().getColor(R.color.red),
                        new SwipeButtonClickListener() {
                            @Override
                            public void onSwipeButtonClicked(int pos) {
                                deleteComment(pos);
                            }
                        });
                list.add(button);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView,
                                                     RecyclerView.ViewHolder viewHolder) {
                // Only the author's own comments can be swiped. Any exception while looking the
                // row up, such as a null list or a position of -1, returns 0 and so disables the
                // swipe.
                boolean ownComment;
                try {
                    ownComment = commentAdapter.comments.get(viewHolder.getAdapterPosition()).getUserId().equals(userId);
                } catch (Exception ex) {
                    return 0;
                }
                if (!ownComment)
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
		};

		// Durations are in milliseconds: inserted rows animate for 700, removed rows for 100.
		commentsRecyclerView.setItemAnimator(new QuestItemAnimator());
		commentsRecyclerView.getItemAnimator().setAddDuration(700);
		commentsRecyclerView.getItemAnimator().setRemoveDuration(100);

		try {
			JSONObject properties = new JSONObject();
			properties.put("quest id", questId);
			VelsaVioApplication.analytics.track("CommentsPageOpen", properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen; other items get the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the server to delete the comment at pos, taking its id from the adapter list. Only on
	 * status "1" is the row removed and the count maps updated; any other status rebinds all rows
	 * without changing the list.
	 */
	private void deleteComment(final int pos) {
		String baseUrl = getString(R.string.API_BASE_URL);
		String commentsRoute = getString(R.string.API_ROUTE_DELETE_COMMENTS);

		int counter = new Random().nextInt(10);
		String userId = getSharedPreferences("default",
				MODE_PRIVATE).getString("ID", "0");

		String keyHashSrc = (long)(counter * Integer.parseInt(userId)) +
				AppUtils.AUTH_SALT;

		OkHttpClient client = new OkHttpClient();
		MultipartBody.Builder formBuilder = new MultipartBody.Builder();
		formBuilder.setType(MultipartBody.FORM);
		formBuilder.addFormDataPart(getString(R.string.API_KEY_USER_ID), userId);
		formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(keyHashSrc));
		formBuilder.addFormDataPart("counter", String.valueOf(counter));
		formBuilder.addFormDataPart("comment_id", commentAdapter.comments.get(pos).getId());
		MultipartBody formBody = formBuilder.build();

		Request.Builder builder = new Request.Builder();
		builder.url(baseUrl + commentsRoute);

		RequestBody body = RequestBody.create(null, new byte[]{});
		builder.method("POST", body);
		builder.post(formBody);

		Request request = builder.build();
		try {
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response)
						throws EOFException, InterruptedIOException, ProtocolException,
						StreamResetException, IOException {
					try {
						JSONObject object = new JSONObject(
								response.body().string());
						if (object.getString("status").equals("1")) {
                            handler.post(new Runnable() {
                                public void run() {

                                    // The count is taken before removeComment runs, so it already
                                    // reflects the deletion: five comments give "4".
                                    int newCount = commentAdapter.comments.size() -
                                            1;
                                    QuestDetailsActivity.updatedTexts.put(questId,
                                            "" + newCount);
                                    BoardDetailsActivity.commentCounts.put(questId,
                                            "" + newCount);
                                    SingleQuestDetailActivity.commentCountCache.put
                                            (questId, "" + newCount);
                                    if (newCount == 0) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }

                                    commentAdapter.removeComment(pos);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    commentAdapter.notifyDataSetChanged();
                                }
                            });
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binds Comment objects to comment_item rows. Its list may be null until setComments is
	 * called; getItemCount then reports 0, and addComment creates a list on first use.
	 */
	public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

		public class CommentViewHolder extends RecyclerView.ViewHolder {
			public TextView commentText;
			public TextView timeText;
			ImageView avatarImage;

			public CommentViewHolder(View itemView) {
				super(itemView);
				commentText = itemView.findViewById(R.id.commentTextView);
				timeText = itemView.findViewById(R.id.timeTextView);
				avatarImage = itemView.findViewById(R.id.imageView);
			}
		}

		Context context;
		private View inflatedView;
		ArrayList<Comment> comments;

		// Constructor for our adapter
		public CommentAdapter(Context context, ArrayList<Comment> comments) {
			this.comments = comments;
			this.context = context;
		}

		// The methods below are used by the owner activity to modify the data
		public void setComments(ArrayList<Comment> comments) {
			this.comments = comments;
			notifyDataSetChanged();
		}

		/**
		 * Later rows shift up by one; notifyItemRemoved lets the animator play the remove
		 * animation for that single row.
		 */
		public void removeComment(int index) {
			comments.remove(index);
			notifyItemRemoved(index);
		}

		public void addComment(Comment toAdd) {
			if (comments == null) {
				comments = new ArrayList<Comment>();
			}
			comments.add(0, toAdd);
			notifyItemInserted(0);
		}

		@Override
		public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			inflatedView = LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
			return new CommentViewHolder(inflatedView);
		}

		@Override
		public void onBindViewHolder(final CommentViewHolder viewHolder, final int position) {

			// Both profile listeners read getAdapterPosition at click time, so they open the
			// author of the row's current item even after inserts or removals have shifted it.
			View.OnClickListener onProfileClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(CommentsActivity.this, UserProfilePageActivity.class)
							.putExtra("profile_id", comments.get(viewHolder.getAdapterPosition()).getUserId()));
				}
			};

			// LinkMovementMethod is what makes ClickableSpan regions respond to taps in a
			// TextView.
			viewHolder.commentText.setMovementMethod(LinkMovementMethod.getInstance());
			// The text is the handle, two spaces, then the comment with every "[[" and "]]"
			// removed. Example: handle "ann" and text "hi [[@bob]]" give "ann  hi @bob".
			final SpannableStringBuilder sb =
					new SpannableStringBuilder(comments.get(position).getHandle() + "  " +
							comments.get(position).getText().replaceAll("\\[\\[", "").replaceAll("]]", ""));

			// Clickable span on the author's handle that opens the profile
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					startActivity(new Intent(CommentsActivity.this, UserProfilePageActivity.class)
							.putExtra("profile_id", comments.get(viewHolder.getAdapterPosition()).getUserId()));
				}

				@Override
				public void updateDrawState(TextPaint ds) {// override updateDrawState
					super.updateDrawState(ds);
					ds.setUnderlineText(false); // set to false to remove underline
					ds.setColor(Color.BLACK);
				}
			};
			// A second span to set textstyle to bold
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			// attach the spans to the string

			sb.setSpan(clickSpan, 0, comments.get(position).getHandle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
			// Both spans cover characters 0 up to the handle's length, so the two spaces and the
			// comment text after them stay plain.
			sb.setSpan(boldSpan, 0, comments.get(position).getHandle().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // make it bold


			JSONObject temp = null;
			Iterator<String> keys = null;


			// getTagUserId is parsed as a JSON object whose keys are mention tags and whose values
			// are user ids; if it cannot be parsed, keys stays null and no mention spans are
			// added.
			try {
				temp = new JSONObject(comments.get(position).getTagUserId());
				keys = temp.keys();

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			final JSONObject mentionsJson = temp;


			int amountReduced = 0;

			// The offset correction only lines up when keys come in the order their mentions
			// appear in the text and each key occurs in it.
			while (keys != null && keys.hasNext()) {
				// each key is a mentioned user's tag
				final String currentKey = "@" + keys.next();

				// position of the mention in the displayed text, which starts after the handle
				final int start = comments.get(position).getHandle().length() +
						comments.get(position).getText().indexOf(currentKey) - (amountReduced * 3 + amountReduced) - 1;

				// Continuing the example, "@bob" is at index 5 of the raw text, so start is 3 + 5
				// - 0 - 1 = 7, the space before "@", and the end is 7 + 1 + 4 = 12, giving the
				// span " @bob". Clamping keeps the end within the builder's length.
				int clampedEnd = start + 1 + currentKey.length();
				if (clampedEnd > sb.toString().length()) {
					clampedEnd = sb.toString().length();
				}
				final int endIndex = clampedEnd;

				ClickableSpan mentionClickSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						try {
							// The tapped range is cut back out of the text and stripped of spaces
							// and "@" to get the key: " @bob" becomes "bob", whose value in
							// mentionsJson is the profile id that is opened.
							String id = mentionsJson.getString
									(sb.toString().substring(start, endIndex)
											.replaceAll(" ", "").replaceAll("@", ""));
							startActivity(new Intent(CommentsActivity.this, UserProfilePageActivity.class)
									.putExtra("profile_id", id));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void updateDrawState(TextPaint ds) {// override updateDrawState
						super.updateDrawState(ds);
						ds.setUnderlineText(false); // set to false to remove underline
						ds.setColor(Color.BLACK);
					}
				};

				sb.setSpan(mentionClickSpan, start, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
				sb.setSpan(new StyleSpan(Typeface.BOLD), start, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // make it bold

				// each earlier mention had its four bracket characters removed
				amountReduced++;


			}

			viewHolder.commentText.setText(sb);
			// A transparent highlight keeps tapped spans from being tinted.
			viewHolder.commentText.setHighlightColor(getResources().getColor(android.R.color.transparent));

			viewHolder.avatarImage.setOnClickListener(onProfileClick);

			viewHolder.timeText.setText(comments.get(position).getTime());

			com.squareup.picasso.RequestCreator creator = Picasso
					.with(viewHolder.avatarImage.getContext()).load(comments.get(position)
							.getProfilePhoto());
			// The default icon is shown while Picasso loads the profile photo.
			creator.placeholder(R.drawable.defaultficon);
			creator.into(viewHolder.avatarImage);

		}

		// Return the size of your itemsData (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// A null list, as before the fetch completes, counts as zero rows.
			if (comments == null) return 0;
			return comments.size();
		}
	}
}
