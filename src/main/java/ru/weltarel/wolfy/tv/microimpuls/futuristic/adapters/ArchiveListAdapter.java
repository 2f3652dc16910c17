/*
 * Shows a channel's archive as one scrolling list in which date header rows and program rows are
 * mixed. getItemViewType checks each list entry with instanceof to pick the header or item type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry to match
 * the holder class. Each program row keeps its date, id and stream URL from binding. Tapping the
 * row opens ArchiveInfoActivity with those values and the adapter's channel id in the extras.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import java.util.List;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.RecyclerHeader;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.RecyclerItem;

public class ArchiveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every entry must be a RecyclerHeader or a RecyclerItem, because any entry that is not a
     * header gets the item type and is then cast to RecyclerItem.
     */
    private final List<ListItem> listItems;
    /**
     * Copied into every launch Intent under "channelId", so all rows of one adapter open the same
     * channel.
     */
    private final int channelId;
    /**
     * Used only to start ArchiveInfoActivity from row clicks; inflation uses the parent's context
     * instead.
     */
    private final Context context;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public ArchiveListAdapter(List<ListItem> listItems, int channelId, Context context) {
        this.listItems = listItems;
        this.channelId = channelId;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // viewType comes from getItemViewType, so TYPE_HEADER here means the entry at this
        // position is a RecyclerHeader.
        if (viewType == TYPE_HEADER){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_header,parent,false);
            holder = new VHHeader(view);

        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_list_item,parent,false);
            holder = new VHItem(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the entry, decides which cast runs, so the two must agree
        // through getItemViewType.
        if (holder instanceof VHHeader){
            final RecyclerHeader currentItem = (RecyclerHeader) listItems.get(position);
            final VHHeader VHheader = (VHHeader) holder;
            VHheader.textDate.setText(currentItem.getTextDate());
        } else if (holder instanceof VHItem){
            final RecyclerItem currentItem = (RecyclerItem) listItems.get(position);
            final VHItem viewHolderItem = (VHItem) holder;
            viewHolderItem.programAge.setText(currentItem.getAge());
            viewHolderItem.programName.setText(currentItem.getName());
            viewHolderItem.programTime.setText(currentItem.getTime());
            //кладем выбранные данные которые надо передать в плеер
            viewHolderItem.currentDate = currentItem.getDate();
            viewHolderItem.programId = currentItem.getId();
            viewHolderItem.streamUrl = currentItem.getStreamUrl();
        }
    }

    /**
     * Program row holder that also handles the tap, reading the text views and cached fields set
     * in the last bind.
     */
    private class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView programTime, programName, programAge;
        String currentDate;
        LinearLayout linearLayout;
        int programId;
        String streamUrl;

        public VHItem(View itemView) {
            super(itemView);
            this.programTime = (TextView) itemView.findViewById(R.id.programStartTime);
            this.programName = (TextView) itemView.findViewById(R.id.programName);
            this.programAge = (TextView) itemView.findViewById(R.id.programRatingTextView);
            // Only this inner layout receives the click listener, so a tap elsewhere on the row
            // does nothing.
            this.linearLayout = (LinearLayout) itemView.findViewById(R.id.openPvrPlayer);
            linearLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ArchiveInfoActivity.class);
            Bundle bundle = new Bundle();
            //отправляем день передающегоя  для заголовка и плейлиста
            bundle.putString("infoProgram", programName.getText() + " , " + currentDate + " " + programTime.getText());
            //отправляем id программы
            bundle.putInt("programId", programId);
            //отправляем день выбраной программы
            bundle.putString("programDay", currentDate);
            //отправляем url
            bundle.putString("streamUrl", streamUrl);
            //отправляем канал
            bundle.putInt("channelId",channelId);
            intent.putExtras(bundle);
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private class VHHeader extends RecyclerView.ViewHolder{
        TextView textDate;

        public VHHeader(View itemView) {
            super(itemView);
            this.textDate = (TextView) itemView.findViewById(R.id.pvrDateText);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderItemPosition(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isHeaderItemPosition(int position) {
        // A header is detected only by type; position and list order play no part.
        return listItems.get(position) instanceof RecyclerHeader;
    }
}
