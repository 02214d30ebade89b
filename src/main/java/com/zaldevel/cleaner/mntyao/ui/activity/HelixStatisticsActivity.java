/*
 * Scans storage for junk files on a background executor once storage access is held, shows the
 * results as expandable category rows with per-file checkboxes, and deletes the checked files on
 * request. onCreate creates the executor and scanner, binds views, then checks access; a grant
 * leads to startScan, whose progress callbacks fill categories and finally post
 * refreshCategoryList to the main looper. Each row's RecyclerView is tagged with its category
 * name, and its JunkFileAdapter holds the live selection that getSelectedSize and getSelectedFiles
 * read back through categoryContainer. After deletion the result is posted to the main thread,
 * which shows a toast and scans again.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldevel.cleaner.mntyao.R;
import com.zaldevel.cleaner.mntyao.application.HelixApplication;
import com.zaldevel.cleaner.mntyao.ohuaxs.Xerox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import model.JunkCategory;

import util.AnimUtils;
import util.DefaultJunkScanner;
import util.FormatUtils;
import util.JunkScanner;

import adapter.JunkFileAdapter;

/**
 * Uses the edge-to-edge base class through setupEdgeToEdge before setContentView and
 * applyWindowInsets after it.
 */
public class HelixStatisticsActivity
        extends HelixAbstractEdgeToEdgeActivity {

    // 扫描到的文件
    private List<JunkCategory> categories = new ArrayList<>();

    // 文件展开状态
    private Map<String, Boolean> expandedStates = new HashMap<>();

    // 扫描器
    private JunkScanner scanner;

    // 线程池
    private ExecutorService executor;

    /**
     * Bound once by bindViews from onCreate; every method below that touches these views depends
     * on initViews having run first.
     */
    private TextView totalSizeText;
    private LinearLayout cleanButton;
    private TextView cleanButtonText;
    private LinearLayout categoryContainer;
    private ConstraintLayout progressLayout;

    /**
     * Rebuilds every row from categories, dropping the old rows together with their adapters and
     * selections, so it must run on the main thread. Example: byte categories of 1, 2, 3 and 4 MB
     * plus Empty Folders holding 7 give a total of 10 MB.
     */
    private void refreshCategoryList() {
        setProgressVisible(false);
        categoryContainer.removeAllViews();

        long total = 0;
        for (JunkCategory category : categories) {
            View categoryView = inflateCategoryView(category);
            // Empty Folders holds a folder count, not bytes, so it stays out of the byte total.
            total += category.getName().equals("Empty Folders") ? 0 : category.getSize();
            categoryContainer.addView(categoryView);
        }

        totalSizeText.setText(FormatUtils.formatSize(total));
        // Recomputed from the newly created adapters, since the previous ones were removed with
        // their rows.
        updateCleanButton();
    }

    private View inflateCategoryView(JunkCategory category) {
        // Inflated against categoryContainer for its layout params but not attached, because
        // refreshCategoryList adds the view itself.
        View categoryView = getLayoutInflater().inflate(R.layout.item_statistics_category, categoryContainer, false);
        bindCategoryView(categoryView, category);
        return categoryView;
    }

    private void bindCategoryView(View categoryView, JunkCategory category) {
        ImageView iconView = categoryView.findViewById(R.id.category_icon);
        TextView nameView = categoryView.findViewById(R.id.category_name);
        TextView totalSizeView = categoryView.findViewById(R.id.category_size);
        CheckBox checkBox = categoryView.findViewById(R.id.category_check_box);
        ImageView expandIcon = categoryView.findViewById(R.id.category_expand_icon);
        RecyclerView fileList = categoryView.findViewById(R.id.category_file_list);
        View categoryHeader = categoryView.findViewById(R.id.category_header);

        bindCategoryHeader(iconView, nameView, totalSizeView, category);
        setupCategoryRow(fileList, category, checkBox, expandIcon, categoryHeader);
    }

    private void bindCategoryHeader(ImageView iconView, TextView nameView, TextView totalSizeView, JunkCategory category) {
        iconView.setImageResource(category.getIconRes());
        nameView.setText(category.getName());
        // Empty Folders carries a folder count, so 7 is shown as "7 items" rather than as a
        // formatted byte size.
        totalSizeView.setText(category.getName().equals("Empty Folders")
                ? String.format("%d items", category.getSize())
                : FormatUtils.formatSize(category.getSize()));
    }

    private void setupCategoryRow(RecyclerView fileList, JunkCategory category, CheckBox checkBox, ImageView expandIcon, View categoryHeader) {
        fileList.setLayoutManager(new LinearLayoutManager(this));

        List<File> files = getCategoryFiles(category);
        // A category with no files gets no adapter, tag or listeners: the arrow is hidden and the
        // checkbox disabled, so getSelectedSize and getSelectedFiles pass over that row.
        if (files == null || files.isEmpty()) {
            expandIcon.setVisibility(View.GONE);
            checkBox.setEnabled(false);
        } else {
            setupFileList(fileList, category, checkBox, expandIcon, categoryHeader, files);
        }
    }

    private List<File> getCategoryFiles(JunkCategory category) {
        // Maps a row back to the scanner's list by its display name, so these strings must match
        // the names given in loadCategories; an unknown name yields null, which setupCategoryRow
        // treats like an empty list.
        switch (category.getName()) {
            case "APP Cache":
                return scanner.getAppCacheFiles();
            case "Ad Cache":
                return scanner.getAdCacheFiles();
            case "APK Files":
                return scanner.getApkFiles();
            case "Log Files":
                return scanner.getLogFiles();
            case "Empty Folders":
                return scanner.getEmptyFolders();
            default:
                return null;
        }
    }

    private void setupFileList(RecyclerView fileList,
                               JunkCategory category,
                               CheckBox checkBox,
                               ImageView expandIcon,
                               View categoryHeader,
                               List<File> files) {
        // getSelectedFiles finds this category's list among the rows by comparing this tag with
        // the category name.
        fileList.setTag(category.getName());

        JunkFileAdapter adapter = createFileAdapter(files, category, checkBox);
        fileList.setAdapter(adapter);

        // Expansion is stored by name in expandedStates, which survives refreshCategoryList, so
        // after a rescan a row reopens in the state the user left it.
        boolean expanded = expandedStates.getOrDefault(category.getName(), false);
        fileList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        rotateExpandIcon(expandIcon, expanded);

        setHeaderClickListener(categoryHeader, category, fileList, expandIcon);
        setCheckListener(checkBox, category, adapter);
    }

    private JunkFileAdapter createFileAdapter(List<File> files, JunkCategory category, CheckBox checkBox) {
        // The adapter reports (selected, total) counts for its files; these keep the category
        // checkbox, the category flag and the clean button in step.
        return new JunkFileAdapter(files, scanner, (selected, total) ->
                onFileSelectionChanged(checkBox, category, selected, total)
        );
    }

    private void onFileSelectionChanged(CheckBox checkBox, JunkCategory category, int selected, int total) {
        updateCheckState(checkBox, category, selected, total);
        updateCleanButton();
    }

    private void setCheckListener(CheckBox checkBox, JunkCategory category, JunkFileAdapter adapter) {
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCategoryChecked(category, adapter, buttonView, isChecked)
        );
    }

    private void onCategoryChecked(JunkCategory category, JunkFileAdapter adapter, CompoundButton buttonView, boolean isChecked) {
        // isPressed screens out the setChecked calls made by updateCheckState, so only a real tap
        // pushes the state down to every file; without it, a partial pick that unchecks the box
        // would clear all files of the category.
        if (!buttonView.isPressed()) return;

        category.setSelected(isChecked);
        adapter.setAllSelected(isChecked);
        if (isChecked) {
            // After checking all files the adapter is told to refresh, so its rows show the new
            // selection.
            adapter.refreshSelection();
        }
        updateCleanButton();
    }

    private void setHeaderClickListener(View categoryHeader, JunkCategory category, RecyclerView fileList, ImageView expandIcon) {
        categoryHeader.setOnClickListener(v -> toggleCategoryExpanded(category, fileList, expandIcon, v));
    }

    private void toggleCategoryExpanded(JunkCategory category, RecyclerView fileList, ImageView expandIcon, View v) {
        // Toggles from the stored state, collapsed by default, rather than from the list's current
        // visibility, and saves the new state.
        boolean expanded = !expandedStates.getOrDefault(category.getName(), false);
        expandedStates.put(category.getName(), expanded);
        fileList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        rotateExpandIcon(expandIcon, expanded);
    }

    private void rotateExpandIcon(ImageView expandIcon, boolean expanded) {
        // The arrow turns over 300 ms.
        AnimUtils.rotateArrow(expandIcon, expanded, 300);
    }

    private void setProgressVisible(boolean visible) {
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // 搜索文件
    private void startScan() {
        // The overlay is shown before queueing; the scan waits on the single executor thread
        // behind any deletion still running.
        setProgressVisible(true);
        executor.execute(this::scanJunkFiles);
    }
    // 开始扫描
    private void scanJunkFiles() {
        // Runs on the executor thread; the bar starts at 10 and each status callback adds 5.
        ProgressBar progressView = findViewById(R.id.statistics_progress_bar);
        AtomicInteger progress = new AtomicInteger(10);
        progressView.setProgress(progress.get());
        scanner.scan(status -> onScanProgress(progress, progressView, status));
    }
    // 搜索进度
    private void onScanProgress(AtomicInteger progress, ProgressBar progressView, String status) {
        // Example: after three callbacks the bar reads 25.
        progress.set(progress.get() + 5);
        progressView.setProgress(progress.get());
        // 状态为 "a" 时加载分类并补满进度
        if (status == "a") {
            // Categories are built before the final animation starts, so they are ready when
            // refreshCategoryList runs at its end.
            loadCategories();
            // A one-element array lets the animation thread keep advancing the same count.
            // Starting at 40, it takes 60 steps of about 5 ms each to reach 100.
            int[] animatedProgress = {progress.get()};
            new Thread(() -> animateProgress(animatedProgress, progressView)).start();
        }
    }
    // 加载分类
    private void loadCategories() {
        // Cleared first so that a rescan after cleaning replaces the rows instead of appending to
        // them. The four byte sizes come from getTotalSize, while Empty Folders stores the folder
        // count, which other methods special-case by name.
        categories.clear();
        categories.add(new JunkCategory("APP Cache", scanner.getTotalSize(scanner.getAppCacheFiles()), R.drawable.ic_app_cache));
        categories.add(new JunkCategory("Ad Cache", scanner.getTotalSize(scanner.getAdCacheFiles()), R.drawable.ic_ad_cache));
        categories.add(new JunkCategory("APK Files", scanner.getTotalSize(scanner.getApkFiles()), R.drawable.ic_apk_files));
        categories.add(new JunkCategory("Log Files", scanner.getTotalSize(scanner.getLogFiles()), R.drawable.ic_log_files));
        List<File> emptyDirs = scanner.getEmptyFolders();
        categories.add(new JunkCategory("Empty Folders", emptyDirs.size(), R.drawable.ic_empty_folders));
    }
    // 动画
    private void animateProgress(int[] animatedProgress, ProgressBar progressView) {
        while (animatedProgress[0] < 100) {
            animatedProgress[0]++;
            progressView.setProgress(animatedProgress[0]);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The rebuild touches views, so it is posted to the main looper once the bar is full.
        new Handler(Looper.getMainLooper()).post(this::refreshCategoryList);
    }

    // 清理
    private void startCleaning() {
        // Zero selected bytes means nothing is queued and only a toast is shown.
        if (getSelectedSize() > 0) {
            // The picks are read here on the main thread, which owns the views and adapters; the
            // worker only deletes them.
            List<File> picked = new ArrayList<>();
            for (JunkCategory category : categories) {
                // getSelectedFiles contributes nothing for a category whose selected flag is
                // false, so the flag set by updateCheckState or onCategoryChecked decides whether
                // its picks count.
                picked.addAll(getSelectedFiles(category));
            }
            executor.execute(() -> deleteSelectedFiles(picked));
        } else {
            Toast.makeText(HelixApplication.instance, "No files selected for cleaning.", Toast.LENGTH_SHORT).show();
        }
    }
    // 清理文件
    private void deleteSelectedFiles(@NonNull List<File> files) {
        // One-element arrays let deleteFiles hand back both the count and the byte total.
        int[] deletedCount = new int[]{0};
        long[] deletedSize = new long[]{0};
        deleteFiles(files, deletedCount, deletedSize);
        postCleanResult(deletedCount[0], deletedSize[0]);
    }
    // 待清理文件大小
    private long getSelectedSize() {
        long total = 0;
        // Sums File.length of the picks in every row that has an adapter, reading the file system
        // on each call; for example, picks of 4 KB and 6 KB give 10 KB.
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            RecyclerView fileList = categoryContainer.getChildAt(i)
                    .findViewById(R.id.category_file_list);
            if (fileList != null && fileList.getAdapter() != null) {
                JunkFileAdapter adapter = (JunkFileAdapter) fileList.getAdapter();
                for (File f : adapter.getSelectedFiles()) {
                    total += f.length();
                }
            }
        }
        return total;
    }
    // 获取选中文件
    @NonNull
    private List<File> getSelectedFiles(@NonNull JunkCategory category) {
        List<File> selectedFiles = new ArrayList<>();
        if (!category.isSelected()) {
            return selectedFiles;
        }
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            RecyclerView fileList = categoryContainer.getChildAt(i).findViewById(R.id.category_file_list);
            // Stops at the first row whose tag equals the name, so each category contributes one
            // adapter's picks.
            if (fileList != null && category.getName().equals(fileList.getTag())) {
                JunkFileAdapter adapter = (JunkFileAdapter) fileList.getAdapter();
                if (adapter != null) {
                    selectedFiles.addAll(adapter.getSelectedFiles());
                }
                break;
            }
        }
        return selectedFiles;
    }
    // 删除文件
    private void deleteFiles(@NonNull List<File> files, @NonNull int[] deletedCount, @NonNull long[] deletedSize) {
        for (File file : files) {
            // Files gone since the scan are skipped, and the size is read before deleting because
            // File.length returns 0 once a file no longer exists. Only successful deletes count:
            // of three picks where one vanished and one failed, the count is 1.
            if (file.exists()) {
                long size = file.length();
                if (file.delete()) {
                    deletedCount[0]++;
                    deletedSize[0] += size;
                }
            }
        }
    }
    // 删除成功提升
    private void postCleanResult(int deletedCount, long deletedSize) {
        // Called on the executor thread, so the toast and rescan are handed to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> showCleanResult(deletedCount, deletedSize));
    }

    // UI
    // 更新状态
    private void updateCheckState(CheckBox checkBox, JunkCategory category, int selected, int total) {
        // Three cases: none picked leaves the box unchecked and the category unselected; all
        // picked checks both; some, such as 2 of 5, leaves the box unchecked but keeps the
        // category selected so getSelectedFiles still includes those two.
        if (selected == 0) {
            checkBox.setChecked(false);
            category.setSelected(false);
        } else if (selected == total) {
            checkBox.setChecked(true);
            category.setSelected(true);
        } else {
            checkBox.setChecked(false);
            category.setSelected(true);
        }
    }
    // 更新清理按钮
    private void updateCleanButton() {
        long selectedSize = getSelectedSize();
        // With a selection the label shows its formatted size; otherwise it reverts to plain
        // CLEAN.
        if (selectedSize > 0) {
            cleanButtonText.setText(String.format("CLEAN (%s)", FormatUtils.formatSize(selectedSize)));
            cleanButton.setEnabled(true);
        } else {
            cleanButtonText.setText("CLEAN");
        }
    }
    // 绑定控件
    private void bindViews() {
        totalSizeText = findViewById(R.id.statistics_total_size);
        cleanButton = findViewById(R.id.statistics_clean_button);
        cleanButtonText = findViewById(R.id.statistics_clean_text);
        categoryContainer = findViewById(R.id.statistics_category_container);
        progressLayout = findViewById(R.id.statistics_progress_layout);
    }
    // 点击事件
    private void setClickListeners() {
        findViewById(R.id.statistics_back).setOnClickListener(this::onBackClicked);
        cleanButton.setOnClickListener(this::onCleanClicked);
    }
    // 清理完成提示
    private void showCleanResult(int deletedCount, long deletedSize) {
        Toast.makeText(this,
                String.format("Cleaned %d files, freed %s space", deletedCount, FormatUtils.formatSize(deletedSize)),
                Toast.LENGTH_LONG).show();
        startScan();
    }

    // 点击返回
    private void onBackClicked(View v) {
        finish();
    }

    // 点击清理
    private void onCleanClicked(View v) {
        // Same zero check as startCleaning; with something picked, showAd receives startCleaning
        // as its first callback and noOp as its second.
        if (getSelectedSize() > 0) {
            Xerox.getImpl().showAd(this,
                    () -> startCleaning(),
                    () -> noOp()
            );
        } else {
            Toast.makeText(HelixApplication.instance, "No files selected for cleaning.", Toast.LENGTH_SHORT).show();
        }
    }
    private static void noOp() {
    }

    // 系统调用
    // 扫描许可
    private void checkStorageAccess() {
        // On API 30 and up access is all-files management, checked with isExternalStorageManager;
        // below that the runtime storage permissions are requested. startScan runs at once when
        // access is already held, otherwise from the matching result callback.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!android.os.Environment.isExternalStorageManager()) {
                requestManageAllFiles();
            } else {
                startScan();
            }
        } else {
            requestWritePermission();
        }
    }
    // 存储权限请求
    private void requestWritePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1001 is shared with the settings screens; the two kinds of result
            // arrive through different callbacks, so they are told apart by callback rather than
            // by code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    1001);
        } else {
            startScan();
        }
    }
    // Android 30+
    private void requestManageAllFiles() {
        try {
            // Opens the list of all apps with file access; the outcome returns through
            // onActivityResult.
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 1001);
            Toast.makeText(this, "Please grant all files access permission", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Without the list of all apps, this app's own access screen is asked for.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1001);
        }
    }

    private void initScanner() {
        // A single thread runs scan and delete tasks one at a time, in the order they were queued.
        executor = Executors.newSingleThreadExecutor();
        scanner = new DefaultJunkScanner(this);
    }
    private void initViews() {
        bindViews();
        setClickListeners();
    }
    private void shutdownExecutor() {
        // A running task gets up to 800 ms to finish before it is interrupted; an interruption of
        // this wait also forces shutdownNow.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEdgeToEdge();
        setContentView(R.layout.activity_statistics);
        applyWindowInsets(R.id.statistics_root);
        // The executor, scanner and views must exist before checkStorageAccess, which may call
        // startScan immediately.
        initScanner();
        initViews();
        checkStorageAccess();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shutdownExecutor();
    }

    // 回调请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE since it comes
            // first in the requested array; a denial closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, "Storage permission is required to scan files", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
    // 管理所有文件
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            onManageStorageResult();
        }
    }
    private void onManageStorageResult() {
        // Below API 30 nothing happens here, since the settings screens are launched only on API
        // 30 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (android.os.Environment.isExternalStorageManager()) {
                startScan();
            } else {
                Toast.makeText(this, "File access permission is required to scan junk files", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
