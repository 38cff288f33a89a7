/*
 * Backs a sectioned device list with these rows in order: a header, the bonded devices, a second
 * header, then the unbonded devices or a single empty-placeholder row. Scan batches enter through
 * updateDevices. It looks up each device by address and either refreshes its name and signal or
 * appends it to the unbonded list. getCount, getItem and getItemViewType each work out what a row
 * is from the two list sizes, so they must stay in step. View type 0 is a header whose item is a
 * string resource id, 1 is a device row and 2 is the empty row. Only type 1 rows are clickable.
 */
package com.ralsavik.at202.nordicble.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.at202.R;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceListAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<DeviceItem> bondedDevices = new ArrayList<>();
    private final ArrayList<DeviceItem> unbondedDevices = new ArrayList<>();

    public DeviceListAdapter(final Context context)
    {
        this.context = context;

    }

    /**
     * Adds or updated existing list of devices with new scan results.
     *
     * @param results a list of scan results. The scanning should be filtered by service uuid
     */
    public void updateDevices(final List<ScanResult> results)
    {
        // Each result is looked up in both lists first, so a device already shown keeps its
        // position and is not added again.
        for (final ScanResult result : results) {
            final DeviceItem item = findDevice(result);
            if (item == null) {
                unbondedDevices.add(new DeviceItem(result));
            } else {
                item.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null; // device may have changed its name
                item.rssi = result.getRssi();
            }
        }
        // Notifying once after the whole batch redraws the list a single time per call rather than
        // once per result.
        notifyDataSetChanged();
    }

    private DeviceItem findDevice(final ScanResult result)
    {
        for (final DeviceItem item : bondedDevices)
            if (item.isSameDevice(result))
                return item;

        for (final DeviceItem item : unbondedDevices)
            if (item.isSameDevice(result))
                return item;

        return null;
    }

    public void clearUnbondedDevices()
    {
        unbondedDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        final int bonded = bondedDevices.size() + 1; // +1 for 'bonded' header
        final int unbonded = unbondedDevices.isEmpty() ? 2 // +1 for 'not bonded' header +1 for the empty item
                : 1 + unbondedDevices.size(); // +1 for 'not bonded' header
        // Worked example: with 2 bonded and 0 unbonded devices, bonded = 3 and unbonded = 2,
        // giving 5 rows: header, two devices, header, empty row.
        return bonded == 1 ? unbonded : bonded + unbonded; // the 'bonded' section is left out when empty
    }

    @Override
    public Object getItem(final int position)
    {
        // Position of the 'not bonded' header when the bonded section is shown. For example, 2
        // bonded devices put it at position 3, so position 4 maps to unbonded index 0.
        final int bondedHeaderRow = bondedDevices.size() + 1;

        // Show just the 'not bonded' item if there are no bonded devices
        if (bondedDevices.isEmpty()) {
            if (position == 0)
                return R.string.scanner_subtitle_not_bonded;
            // getView does not ask for the item of the empty row (type 2), because with no
            // unbonded devices this lookup would be out of range.
            return unbondedDevices.get(position - 1);
        }

        // If there are bonded devices show the header row
        if (position == 0)
            return R.string.scanner_subtitle_bonded;
        // Then the bonded devices
        if (position < bondedHeaderRow)
            return bondedDevices.get(position - 1);
        // Then the 'not bonded' header (if bondedHeaderRow != 1)
        if (position == bondedHeaderRow)
            return R.string.scanner_subtitle_not_bonded;
        // And unbonded devices
        return unbondedDevices.get(position - bondedHeaderRow - 1);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(final int position)
    {
        // Only device rows react to clicks, which is what lets the scanner dialog's click handler
        // cast the item to DeviceItem.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getViewTypeCount()
    {
        // There are three layouts: header, device row and empty placeholder. These must match the
        // values getItemViewType returns.
        return 3;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Section item
        if (position == 0)
            return 0;
        // The second header sits right after the bonded devices, and only when that section
        // exists.
        if (!bondedDevices.isEmpty() && position == bondedDevices.size() + 1)
            return 0;
        // Empty list item
        if (position == getCount() - 1 && unbondedDevices.isEmpty())
            return 2;
        // Device item
        return 1;
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View view = convertView;
        final LayoutInflater inflater = LayoutInflater.from(context);
        final int type = getItemViewType(position);

        switch (type) {
            case 0: {
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_title, parent, false);
                }
                final TextView textView = (TextView) view;
                // Header rows store a string resource id as their item, which is unboxed here for
                // setText.
                final int resId = (Integer) getItem(position);
                textView.setText(resId);
                break;
            }
            case 1: {
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_row, parent, false);

                    // The holder caches the child views on the row so that a recycled row skips
                    // findViewById when it is bound again.
                    final ViewHolder holder = new ViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.addressView = (TextView) view.findViewById(R.id.address);
                    holder.rssiView = (ImageView) view.findViewById(R.id.rssi);
                    view.setTag(holder);
                }

                final DeviceItem item = (DeviceItem) getItem(position);
                final ViewHolder holder = (ViewHolder) view.getTag();

                final String name = item.name;
                holder.nameView.setText(name != null ? name : context.getString(R.string.not_available));
                holder.addressView.setText(item.device.getAddress());
                // The signal icon is hidden only when both the no-signal flag is set and rssi
                // equals -1000.
                if (item.hasNoSignal && item.rssi == -1000) {
                    holder.rssiView.setVisibility(View.GONE);
                } else {
                    // Maps rssi from the range -127..20 onto an image level of 0..100. For
                    // example, rssi -60 gives 100 * 67 / 147 = 45.
                    holder.rssiView.setImageLevel((int) (100.0f * (127.0f + item.rssi) / (127.0f + 20.0f)));
                    holder.rssiView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                if (view == null) {
                    view = inflater.inflate(R.layout.device_list_empty, parent, false);
                }

                // The empty row has no data to bind, so an inflated or recycled view is returned
                // as it is.
                break;
            }
        }
        return view;
    }

    private class ViewHolder
    {
        private TextView nameView;
        private TextView addressView;
        private ImageView rssiView;
    }
}
