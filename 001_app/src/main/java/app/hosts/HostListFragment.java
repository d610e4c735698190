/*
 * Lets the user view, add, edit and delete a list of hosts kept in the password store.
 * onViewCreated fetches the store, sets up the list and loads it, so the other methods depend on
 * that running first. The add and edit dialogs pass user input through normalizeInput, write
 * changes with updateHost, then call reloadHosts. reloadHosts rebuilds the sorted list and
 * animates the difference from what is on screen.
 */
package app.hosts;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.BaseBinder;
import adapter.ListAdapter;

import items.ItemDiffCallback;
import items.TextItem;
import items.TextItemBinder;

import ba.Setting;

import com.valmeno.support.utils.ColorUtils;

import app.url.UrlHelper;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import base.BaseListFragment;

import dialog.DialogBuilder;

import icons.IconLoader;

import repository.AppRepository;

import storage.PasswordStore;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import app.util.TitleHelper;

public class HostListFragment extends BaseListFragment {
   /**
    * Assigned in onViewCreated; every method that reads or writes hosts needs that to have run.
    */
   public PasswordStore repository;

   public ListAdapter adapter;

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.repository = AppRepository.passwordStore();
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
      this.recyclerView.setItemAnimator(new DefaultItemAnimator());
      // Starts empty, so the first reload's diff sees every host as new.
      this.adapter = new ListAdapter(Collections.EMPTY_LIST);
      BaseBinder binder = new TextItemBinder();
      // Tapping a row opens the edit dialog for that row's host text.
      binder.setOnItemClickListener((itemView, position, item) -> {
         TextItem textItem = (TextItem)item;
         this.showEditDialog(textItem.getText());
      });
      this.adapter.register(TextItem.class, binder);
      this.recyclerView.setAdapter(this.adapter);
      this.reloadHosts();
   }

   @Override
   public void onSetupTitleBar(TitleBar titleBar) {
      super.onSetupTitleBar(titleBar);
      TitleHelper.setTitleFromRes(titleBar, ResourceIds.hostListTitle);
      Drawable addIcon = IconLoader.load(this.getContext(), DrawableIds.addIcon, ResourceIds.iconTint);
      // The title bar's add menu item opens the add dialog.
      titleBar.addMenuItem(
         new TitleBar.MenuItem(
            0, 0, addIcon, this.getString(ResourceIds.addHost)
         ),
         view -> this.showAddDialog()
      );
   }

   // Trims the input and reduces a full URL to its host before normalising it.
   public final String normalizeInput(String input) {
      if (input == null) {
         input = "";
      } else {
         input = input.trim();
      }

      // Only input that contains "://" goes through hostname extraction; a bare "example.com" goes
      // straight to Setting.normalize.
      if (input.contains("://")) {
         input = UrlHelper.instance.getHostname(input);
      }

      return Setting.normalize(input);
   }

   public final void reloadHosts() {
      List hosts = this.repository.getHosts();
      // A case-insensitive sort puts "A.com" before "b.com" whatever their case.
      Collections.sort(hosts, String.CASE_INSENSITIVE_ORDER);
      ArrayList items = new ArrayList(hosts.size());
      Iterator iterator = hosts.iterator();

      while (iterator.hasNext()) {
         String host = (String)iterator.next();
         // The host's hashCode becomes the id passed to each TextItem.
         int id = host.hashCode();
         items.add(new TextItem(id, host));
      }

      // The diff is computed against the items still in the adapter. It is dispatched only after
      // setItems, so the updates it sends refer to the new list.
      DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
         new ItemDiffCallback(this.adapter.getItems(), items)
      );
      this.adapter.setItems(items);
      diffResult.dispatchUpdatesTo(this.adapter);
      // The empty state follows whether the store returned any hosts.
      this.setEmpty(hosts.isEmpty());
   }

   public final void showAddDialog() {
      DialogBuilder.create(this.getContext())
         .setTitle(ResourceIds.addHost)
         .setCancelable(false)
         .withInput("", "www.example.com", 1)
         .setPositiveButton(android.R.string.ok, (button, result) -> {
            // Proceeds only when isShorterThan does not report the inputs as shorter than one,
            // before inputs[0] is read.
            if (!ColorUtils.isShorterThan(result.inputs, 1)) {
               String host = this.normalizeInput(result.inputs[0]);
               // If normalizing leaves an empty host, the dialog closes without changing anything.
               if (!host.isEmpty()) {
                  this.updateHost(host, false);
                  this.reloadHosts();
               }
            }
         })
         .setNegativeButton(android.R.string.cancel, null)
         .show();
   }

   public final void showEditDialog(String host) {
      DialogBuilder.create(this.getContext())
         .setTitle(ResourceIds.editHost)
         .setCancelable(false)
         .withInput(host, "www.example.com", 1)
         .setPositiveButton(android.R.string.ok, (button, result) -> {
            if (!ColorUtils.isShorterThan(result.inputs, 1)) {
               String newHost = this.normalizeInput(result.inputs[0]);
               // Nothing happens if the edited host is empty or equal to the original. Otherwise
               // the old entry is removed before the new one is added, and both go through the
               // https prefix.
               if (!newHost.isEmpty() && !newHost.equals(host)) {
                  this.updateHost(host, true);
                  this.updateHost(newHost, false);
                  this.reloadHosts();
               }
            }
         })
         .setNegativeButton(android.R.string.cancel, null)
         .setNeutralButton(ResourceIds.delete, button -> {
            // The neutral button deletes the original host without reading the input.
            this.updateHost(host, true);
            this.reloadHosts();
         })
         .show();
   }

   // Hosts are stored as https URLs; the flag marks the entry for removal.
   public final void updateHost(String host, boolean remove) {
      if (host != null && !host.isEmpty()) {
         String url = "https://" + host;
         this.repository.updateHost(url, remove);
      }
   }
}
