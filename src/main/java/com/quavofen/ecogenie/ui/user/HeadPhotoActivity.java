package com.quavofen.ecogenie.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.activity.base.AppCompatBaseActivity;

import com.quavofen.nextenergy.R;

import java.io.IOException;
import java.io.InputStream;

public class HeadPhotoActivity extends AppCompatBaseActivity
  implements AdapterView.OnItemClickListener, View.OnClickListener {

  private Toolbar toolbar;

  private TextView doneButton;

  private GridView photoGrid;
  private String[] avatarUrls;
  private PhotoAdapter photoAdapter;

  private class PhotoAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private String[] photoUrls = new String[0];
    /**
     * Starts at 0, so with no photo extra or no matching URL the first avatar is preselected and
     * is what Done returns.
     */
    private int selectedPosition = 0;

    public PhotoAdapter(Context context, String[] urls) {
      photoUrls = urls;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Positions at or past the list length are ignored, and choosing the current position again
     * skips the redraw.
     */
    public void selectPhoto(int position) {
      if (position < photoUrls.length) {
        if (selectedPosition != position) {
          selectedPosition = position;
          notifyDataSetChanged();
        }
      }
    }

    @Override
    public int getCount() {
      return photoUrls.length;
    }

    /**
     * Builds a fresh view for the position on every call rather than returning the URL.
     */
    @Override
    public Object getItem(int position) {
      return getView(position, null, null);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses a recycled cell through its tagged ViewHolder, then reloads the image from assets and
     * marks the selection: the selected cell gets its indicator set and full opacity, and the
     * others are dimmed to 0.36 alpha.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View view;
      if (convertView == null) {
        holder = new ViewHolder();
        view = inflater.inflate(R.layout.item_head_photo, null);
        holder.photoView = view.findViewById(R.id.imageView_photo);
        holder.indicatorView = view.findViewById(R.id.imageView_indicator);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
        view = convertView;
      }
      holder.photoView.setImageDrawable(loadAvatarDrawable(photoUrls[position]));
      holder.indicatorView.setSelected(position == selectedPosition);
      holder.photoView.setAlpha(position == selectedPosition ? 1.0f : 0.36f);
      return view;
    }

    /**
     * Returns null for an empty list, since index 0 is then out of range.
     */
    public String getSelectedUrl() {
      if (selectedPosition < photoUrls.length) {
        return photoUrls[selectedPosition];
      }
      return null;
    }

    class ViewHolder {

      ImageView photoView;
      ImageView indicatorView;

    }

  }

  private void setupPhotoGrid() {
    avatarUrls = new String[]{
      "app://avatar1.png",
      "app://avatar2.png",
      "app://avatar3.png",
      "app://avatar4.png",
      "app://avatar5.png",
      "app://avatar6.png"
    };
    photoAdapter = new PhotoAdapter(this, avatarUrls);
    photoGrid = findViewById(R.id.gridView_heads);
    photoGrid.setAdapter(photoAdapter);
    photoGrid.setOnItemClickListener(this);

    // Matching is exact string equality, so an unknown or absent photo keeps the default
    // selection.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null && bundle.containsKey("photo")) {
      String photo = bundle.getString("photo");
      for (int i = 0; i < avatarUrls.length; i++) {
        if (avatarUrls[i].equals(photo)) {
          photoAdapter.selectPhoto(i);
          break;
        }
      }
    }
  }

  private Drawable loadAvatarDrawable(String uriString) {
    Drawable drawable = null;

    if (uriString != null && uriString.startsWith("app://")) {
      String assetsPath = uriString.substring(6);
      AssetManager assets = getAssets();
      try (InputStream is = assets.open(assetsPath)) {
        drawable = Drawable.createFromStream(is, null);
      } catch (IOException e) {
      }
      return drawable;
    }

    return null;
  }

  @Override
  public void onClick(View view) {
    // Hands back the URL string, not the image, under the same photo key used for the incoming
    // selection.
    if (view.getId() == R.id.textview_done) {
      String photo = photoAdapter.getSelectedUrl();
      Intent intent = new Intent();
      intent.putExtra("photo", photo);
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_head_photo);

    toolbar = findViewById(R.id.toolbar);
    // The back arrow finishes without calling setResult, so the caller gets the activity's default
    // result.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setTitle("");
      toolbar.setNavigationIcon(R.drawable.ic_back);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }

    doneButton = findViewById(R.id.textview_done);
    doneButton.setOnClickListener(this);

    // Runs after setContentView because it looks up the grid view in the layout.
    setupPhotoGrid();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    photoAdapter.selectPhoto(position);
  }

}
