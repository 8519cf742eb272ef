/*
 * Binds each Item in a list fragment's item list to a row. Each row shows the name, the
 * description, a picture that Glide loads from the app's assets, and one of two star drawables
 * chosen by the flag. Row taps and star taps go to the Number callback with the holder's current
 * adapter position. Turning that position into a JSON index and writing any star change are left
 * to the callback. The adapter itself never changes the items or the preferences.
 */
package aro.tamantamin.katalan.modelAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import aro.tamantamin.katalan.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of a list fragment over the fragment's own item list; taps are handed back by row
 * position, which the fragment translates to a JSON index where the two differ.
 */
public class BrixtonAdapter extends RecyclerView.Adapter<BrixtonAdapter.Holder> {

    /**
     * Callback from rows to the owning fragment; both methods receive an adapter position, not an
     * Item's JSON index.
     */
    public interface Number {
        void openEntry(int position);

        void toggleStar(int position);
    }

    private final Context context;
    /**
     * Held by reference, not copied, so changes the owner makes to this list appear on the next
     * bind.
     */
    private final ArrayList<Item> items;
    private final Number number;

    public BrixtonAdapter(Context context, ArrayList<Item> items, Number number) {
        this.context = context;
        this.items = items;
        this.number = number;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_brixton, parent, false);
        Holder holder = new Holder(view);
        // Listeners are set once per holder, not per bind, so they read the position at tap time.
        // During a pending layout that position can be NO_POSITION (-1), and it is passed on as
        // is.
        view.setOnClickListener(v -> number.openEntry(holder.getAdapterPosition()));
        holder.starView.setOnClickListener(v -> number.toggleStar(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Item item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.descView.setText(item.getDescription());
        // Glide loads into the view asynchronously, and a new load into a recycled row's view
        // replaces the earlier one.
        Glide.with(context)
                .load("file:///android_asset/chaman/" + item.getImageName())
                .into(holder.pictureView);
        // Only a flag of exactly 1 shows ic_group_375; 0 or any other value shows ic_group_361.
        holder.starView.setImageResource(item.getHasStar() == 1 ? R.drawable.ic_group_375 : R.drawable.ic_group_361);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four row views once, when the holder is created, so binding does no view
     * searches.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView descView;
        final ImageView pictureView;
        final ImageView starView;

        Holder(View view) {
            super(view);
            nameView = view.findViewById(R.id.row_name);
            descView = view.findViewById(R.id.row_description);
            pictureView = view.findViewById(R.id.row_picture);
            starView = view.findViewById(R.id.row_star);
        }
    }
}
