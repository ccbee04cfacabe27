/*
 * Lists ReportItem rows, each showing an icon, a title, a message and a formatted timestamp. Items
 * arrive through addAll, which adds a new ReportItem built from each given one and then notifies
 * observers once. getView reuses recycled rows through a ReportViewHolder kept in the row's tag.
 */
package net.renvivel.androxplorerpro.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerpro.progress.ReportItem;
import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerpro.R;

public class ReportAdapter extends BaseAdapter
{

    /**
     * Raw list meant to hold only ReportItem objects, since getView casts each element.
     */
    private List items;

    protected Activity       activity;
    protected LayoutInflater inflater     = null;

    public ReportAdapter(Activity activity) {
        this.activity = activity;
        items   = new ArrayList();
        inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    private View createRowView() {
        // Inflated without a parent, so the layout root's parameters are not applied.
        return inflater.inflate(R.layout.report_list, null);
    }

    private ReportViewHolder createHolder(View row) {
        ReportViewHolder holder = new ReportViewHolder(this);
        holder.image = (ImageView) row.findViewById(R.id.report_image);
        holder.timestamp = (TextView) row.findViewById(R.id.report_timestamp);
        holder.message = (TextView) row.findViewById(R.id.report_message);
        holder.messageTitle    = (TextView) row.findViewById(R.id.report_message_title);
        return holder;
    }

    private void bindRow(ReportViewHolder holder, ReportItem item) {

        holder.image.setImageResource(item.getIconResId());
        holder.message.setText(item.getMessage());

        holder.timestamp.setText(DateFormatter.formatTimestamp(item.getTimestamp()));

        holder.messageTitle.setText(item.getTitle());
    }

    /**
     * Each element must be a ReportItem or the cast throws ClassCastException, and a null list
     * throws NullPointerException.
     */
    public void addAll(List items)
    {
        for (Object item: items)
        {
            this.addItem(new ReportItem((ReportItem) item));
        }

        notifyDataSetChanged();
    }

    /**
     * Does not notify observers by itself; addAll does that once after all additions.
     */
    public void addItem(ReportItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ReportItem item = (ReportItem) items.get(position);

        // A null element yields a null view.
        if (item == null)
        {
            rowView = null;
        } else {
            // A new row gets its holder once, while recycled rows already carry one in their tag,
            // which saves the findViewById lookups.
            if (rowView == null) {
                rowView = createRowView();
                ReportViewHolder viewHolder = createHolder(rowView);
                rowView.setTag(viewHolder);
            }

            ReportViewHolder holder = (ReportViewHolder) rowView.getTag();

            bindRow(holder, item);
        }

        return rowView;
    }
}
