/*
 * Shows a bottom sheet with a three-column grid of the user's other boards, fetched from the
 * server, and hands the tapped board's id to the host BoardActivity's deleteBoard. setupDialog
 * reads the current collection id from the arguments and creates the UI-thread handler before
 * building the adapter, whose constructor starts the fetch. The response fills the adapter's
 * parallel lists on that handler, skipping the current collection, and refreshes the grid.
 * Pressing back asks the activity to show its delete dialog and then closes the sheet.
 */
package app.velsavio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveDeleteSheet extends BottomSheetDialogFragment {

    /**
     * Id of the board being acted on, read from the "coll_id" argument; the fetched list leaves it
     * out.
     */
    String collectionId;
    /**
     * Created in setupDialog on the main thread; the fetch callback posts list updates through it.
     */
    Handler uiHandler;

    @Override
    public void setupDialog(Dialog dialog, int style) {

        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_move_delete_bottomsheet, null);

        dialog.setContentView(contentView);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts on key release only, so one back press triggers this once; returning true
                // stops the dialog's default back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // To dismiss the fragment when the back-button is pressed.
                    ((BoardActivity)getActivity()).showDeleteDialog();
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        RecyclerView rc = (RecyclerView) dialog.findViewById(R.id.boardsRecycler);
        // Both fields are set before the adapter is constructed, because its constructor starts
        // the request whose callback reads them.
        uiHandler = new Handler(Looper.myLooper());
        collectionId = getArguments().getString("coll_id");

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),3);
        // Spacing between cells comes from the board_suggestion_item_offset dimension.
        rc.addItemDecoration(new ItemOffsetDecoration(getContext(),R.dimen.board_suggestion_item_offset));
        rc.setLayoutManager(layoutManager);
        rc.setAdapter(new BoardSuggestionAdapter(getContext()));

    }

    /**
     * Holds three parallel lists in which index i of boardIds, boardNames and boardImages
     * describes the same board; getItemCount counts boardIds.
     */
    private class BoardSuggestionAdapter extends RecyclerView.Adapter<BoardSuggestionAdapter.BoardViewHolder> {
        ArrayList<String> boardIds;
        ArrayList<String> boardNames;
        ArrayList<String> boardImages;
        Context context;

        public BoardSuggestionAdapter(Context context) {
            this.context = context;
            boardIds = new ArrayList<>();
            boardNames = new ArrayList<>();
            boardImages = new ArrayList<>();
            // The lists start empty, and the grid shows nothing until the response arrives.
            loadBoards();
        }

        private void loadBoards() {
            String baseURL = MoveDeleteSheet.this.getString(R.string.API_BASE_URL);
            String APIRoute = MoveDeleteSheet.this.getString(R.string.API_ROUTE_GET_USER_COLL_INFO_FOR_SAVE_FORM);

            final OkHttpClient client = new OkHttpClient();
            MultipartBody formBody;

            int random = new Random().nextInt(10);

            SharedPreferences defaultPreference = context.getSharedPreferences("default", Context.MODE_PRIVATE);
            // The default here is "0"; the stored ID must parse as an integer.
            String userId = defaultPreference.getString("ID", "0");

            // With ID "12" and counter 3 the factor is 36, so "36" followed by AUTH_SALT is hashed
            // and sent as auth_key.
            int factorOfId = Integer.parseInt(userId) * random;

            // auth key is the hash of (user id * counter) plus the salt
            String key = String.valueOf(factorOfId) + AppUtils.AUTH_SALT;

            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart(MoveDeleteSheet.this.getString(R.string.API_KEY_USER_ID), userId);
            formBuilder.addFormDataPart("auth_key", AppUtils.md5Hex(key));
            formBuilder.addFormDataPart("counter", String.valueOf(random));

            formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(baseURL + APIRoute);
            requestBuilder.method("POST", RequestBody.create(null, new byte[0]));
            // post() replaces the empty body set by method(), so the form is what is sent.
            requestBuilder.post(formBody);

            Request request = requestBuilder.build();

            try {

                client.newCall(request).enqueue(new Callback() {
                    // Failures are ignored; the grid simply stays empty.
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws EOFException,
                            InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // The body string is read here on the worker thread; only the parsing and
                        // list updates are posted.
                        final String body = response.body().string();
                        // the lists change on the UI thread, where the grid reads them
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject obj = new JSONObject(body);

                                    String status = obj.getString("status");

                                    if (status.equals("1")) {
                                        JSONArray arr = obj.getJSONArray("result");

                                        for(int i=0; i<arr.length(); i++) {

                                            // Boards whose ID equals the current collection are
                                            // skipped, so that board never appears in the grid.
                                            if(!collectionId.equals(arr.getJSONObject(i).getString("ID"))) {
                                                boardIds.add(arr.getJSONObject(i).getString("ID"));
                                                boardNames.add(arr.getJSONObject(i).getString("COLLECTION_NAME"));
                                                boardImages.add(arr.getJSONObject(i).getString("IMAGE"));
                                            }

                                        }


                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }

                                // Called even after a bad status or a JSON error; the grid then
                                // shows whatever was added before the error.
                                notifyDataSetChanged();
                            }
                        });

                    }
                });
            } catch(Exception e) {}
        }

        @Override
        public void onBindViewHolder(final BoardViewHolder holder, final int position) {
            // The tick image is hidden in every cell of this grid.
            holder.doneImage.setVisibility(View.INVISIBLE);
            // The position is read at click time with getAdapterPosition rather than the bound
            // position, so the id matches the item now shown in that cell.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((BoardActivity)MoveDeleteSheet.this.getActivity()).deleteBoard(boardIds.get(holder.getAdapterPosition()));
                }
            });

            // An empty IMAGE value shows the bundled gradient instead of loading a remote image.
            if (!boardImages.get(position).isEmpty()) {
                Picasso.with(context).load(boardImages.get(position)).into(holder.boardImage);
            } else {
                Picasso.with(context).load(R.drawable.image_gradient).into(holder.boardImage);
            }

            holder.boardName.setText(boardNames.get(position));
        }

        @Override
        public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.single_board_suggestion, parent, false);

            return new BoardViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return boardIds.size();
        }
        /**
         * Caches the cell's views; rootView is the whole cell, which takes the click.
         */
        class BoardViewHolder extends RecyclerView.ViewHolder {
            ImageView boardImage;
            TextView boardName;
            View rootView;
            ImageView doneImage;

            public BoardViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                boardImage = (ImageView) itemView.findViewById(R.id.imageView);
                boardName = (TextView) itemView.findViewById(R.id.boardNameText);

                doneImage = (ImageView)itemView.findViewById(R.id.doneImage);
            }
        }
    }

}
