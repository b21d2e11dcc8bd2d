/*
 * Renders each project entry string as a list row. getView reuses a recycled row when one is
 * passed in; otherwise it inflates the layout and caches the row's four child views in a
 * ViewHolder kept as the row's tag. Each entry is split into name, company, members and logo
 * fields, and the three text fields are trimmed into the text views. The logo is fetched through
 * the adapter's ImageManager, or a default drawable is shown instead.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListArrayAdapterProjectsAll extends ArrayAdapter<String>
{
  private final Context context;
  private final String[] values;
  private Activity activity;

  public ImageManager imageManager;

  public ListArrayAdapterProjectsAll(Context context, String[] values)
  {
    super(context, R.layout.listview_projects_all, values);
    this.context = context;
    this.values = values;
    this.imageManager = new ImageManager(context, 1000 * 1000 * 1000);
  }

  /**
   * Holds the looked-up child views so that a reused row needs no findViewById calls.
   */
  public static class ViewHolder
  {
    public TextView pName;
    public TextView pCompany;
    public TextView pMembers;
    public ImageView pLogo;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {

    View rowView = convertView;
    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      rowView = inflater.inflate(R.layout.listview_projects_all, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.pName = (TextView) rowView.findViewById(R.id.tVTopBar);
      viewHolder.pCompany = (TextView) rowView.findViewById(R.id.textView2);
      viewHolder.pMembers = (TextView) rowView.findViewById(R.id.textView3);
      viewHolder.pLogo = (ImageView) rowView.findViewById(R.id.ProjectIcon);

      rowView.setTag(viewHolder);
    }

    ViewHolder holder = (ViewHolder) rowView.getTag();

    // Entry format: name#=#TZ#=#company#=#TZ#=#members#=#TZ#=#logo host/path
    // Each entry needs four fields; the limit -1 keeps an empty logo field as p[3].
    String[] p = values[position].split("#=#TZ#=#", -1);
    String pName = p[0];
    String pCompany = p[1];
    String pMembers = p[2];
    String pLogo = p[3];
  
    holder.pName.setText(pName.trim());
    holder.pCompany.setText(pCompany.trim());
    holder.pMembers.setText(pMembers.trim());

    // Set on every call, so a recycled ImageView always carries the URL of the row it now shows.
    holder.pLogo.setTag("http://" + pLogo.trim());

    // Logos of five characters or fewer after trimming are not loaded; the row shows the default.
    if (pLogo.trim().length() > 5)
    {
      this.imageManager.displayImage("http://" + pLogo.trim(), holder.pLogo, R.drawable.empty);
    }
    else
    {
      // Reached for an empty logo field or one like "a.png" (five characters). Resetting the image
      // keeps a recycled row from still showing an earlier row's logo.
      holder.pLogo.setImageResource(R.drawable.empty);
    }

    return rowView;
  }
}
