/*
 * Drives a credit screen built around a three-digit spin: a click on the spin area checks the
 * cooldown, the remaining spins and the daily limit, picks an amount, animates the reels, and on
 * animation end asks the account layer to add the credit. Results come back later through onEvent
 * (account results) and onResult (ad outcomes). These are turned into numbered messages for the
 * Handler built in onCreateView, so dialogs, toasts and text updates run on its thread. The
 * clickEnabled and pendingAction fields carry the in-flight state across these callbacks. Ad call
 * statistics can start a ten-minute cooldown that blocks spinning, and a watch-video path grants a
 * separate video credit.
 */
package me.freecall.callindia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Random;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ads.AdManager;
import me.freecall.callindia.ads.CallDuration;
import me.freecall.callindia.apps.AppList;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.ActionListener;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CallTipStore;
import me.freecall.callindia.analytics.SlotClickEvent;

public class ScoreFragment extends Fragment implements View.OnClickListener,
		AdManager.AdResultListener, ActionListener, ScrollNumberView.AnimationObserver,
		CreditDialog.CreditDialogListener {
	protected static boolean initialized = false;
	protected ScrollNumberView scrollNumberView;
	protected LinearLayout scrollNumberContainer, checkInContainer,
			watchVideoContainer, inviteContainer;
	protected LinearLayout setPhoneContainer, installAppContainer;
	protected RelativeLayout remainCountContainer;
	protected TextView myCreditText, remainingCountText, watchVideoCreditText,
			inviteCreditText;
	/**
	 * pendingCredit holds the last spin's amount after the carry is added and the result is
	 * reduced below 1000; the credit dialog and event logs read it.
	 */
	protected int pendingCredit = 0, adDurationSec;
	protected boolean clickEnabled = true;
	protected Context context;
	protected Handler handler = null;
	protected Random random;
	protected View rootView = null;
	/**
	 * Records which credit request is open, so that action 7 results in onEvent can be routed: 1
	 * after a spin, 6 after a finished video, -1 when idle.
	 */
	protected int pendingAction = -1;
	protected boolean firstResumeDone = false;
	protected Countdown countdown;
	protected int currentReward, rewardIndex;
	protected int[] rewardTable;
	protected Dialog dialog = null;
	/**
	 * Counts spins in this fragment instance; only the first one can receive the locally generated
	 * starting amount.
	 */
	protected int randCount = 0;
	/**
	 * Holds the last clicked container; onResult reads it to tell a spin's follow-up ad from a
	 * watch-video ad.
	 */
	protected int clickedViewId = 0, videoCredit;
	protected AdStats adStats;
	/**
	 * carryCredit is the reward looked up from the last ad's bucket; it is added to the next
	 * spin's amount and then zeroed.
	 */
	protected int carryCredit = 0, clickCount = 0, surveyCount = 0;
	protected int remainingRandTimes;
	protected String pendingKey = "";
	protected SlotClickEvent eventLogger;
	protected int adSlotId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_score, container, false);

		context = getActivity();
		scrollNumberView = (ScrollNumberView) rootView
				.findViewById(R.id.scrollNumber);
		scrollNumberView.setAnimationObserver(this);

		scrollNumberContainer = (LinearLayout) rootView
				.findViewById(R.id.scrollNumberCotainer);
		scrollNumberContainer.setOnClickListener(this);
		checkInContainer = (LinearLayout) rootView
				.findViewById(R.id.check_in_container);
		checkInContainer.setOnClickListener(this);

		watchVideoContainer = (LinearLayout) rootView
				.findViewById(R.id.watch_video_container);
		watchVideoContainer.setOnClickListener(this);
		inviteContainer = (LinearLayout) rootView
				.findViewById(R.id.invite_container);
		inviteContainer.setOnClickListener(this);
		setPhoneContainer = (LinearLayout) rootView
				.findViewById(R.id.set_phone_container);
		setPhoneContainer.setOnClickListener(this);
		installAppContainer = (LinearLayout) rootView
				.findViewById(R.id.install_app_container);
		installAppContainer.setOnClickListener(this);
		this.installAppContainer.setVisibility(View.GONE);

		View creditContainer = rootView
				.findViewById(R.id.scoreCreditCotainer);
		creditContainer.setClickable(true);
		creditContainer.setOnClickListener(this);


		// This recomputes visibility from the app list, so the GONE set above holds only when
		// there are no apps.
		updateInstallAppVisibility();
		setContainersClickable(clickEnabled);
		adStats = new AdStats();
		random = new Random();
		watchVideoCreditText = (TextView) rootView
				.findViewById(R.id.watch_video_credit);
		updateWatchVideoCreditText();
		myCreditText = rootView.findViewById(R.id.text_my_credit);
		updateCreditText();
		inviteCreditText = rootView.findViewById(R.id.invite_credit);
		inviteCreditText.setText(String.format(getString(R.string.invite_add_credit), 5000));
		countdown = new Countdown();
		countdown.load();

		remainCountContainer = (RelativeLayout) rootView
				.findViewById(R.id.remain_count_container);
		// Seeded from the account's today count, then decremented locally for each granted spin
		// and re-read when action 10 succeeds.
		this.remainingRandTimes = AccountManager.peekInstance()
				.getTodayCount();
		remainingCountText = (TextView) rootView
				.findViewById(R.id.remaining_count);
		updateRemainingCountText();
		updateSetPhoneVisibility();
		adSlotId = AccountManager.peekInstance().getSlotAdType();
		eventLogger = new SlotClickEvent();

		// The no-argument Handler binds to the Looper of the thread running onCreateView, the main
		// thread, so every case below may touch views.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {
				if (getActivity() == null) {
					return;
				}

				switch (msg.what) {

				// The spin amount fell outside 1..999, so no credit was requested; onAnimationEnd
				// has already reset clickEnabled, and this case only re-enables the containers and
				// logs.
				case 1:
					Toast.makeText(context,
							getString(R.string.add_credit_failed),
							Toast.LENGTH_LONG).show();
					setContainersClickable(clickEnabled);
					eventLogger.withRandCredit(pendingCredit)
							.withAdLoaded(AdManager.peekInstance().isAvailable(adSlotId))
							.withAddCredit(false)
							.send();
					break;

				// Adding the spin credit failed; handleCreditResult has already restored the spin
				// count, so the text refresh shows it again.
				case 2:
					Toast.makeText(context,
							getString(R.string.add_credit_failed),
							Toast.LENGTH_LONG).show();
					pendingAction = -1;
					setContainersClickable(clickEnabled);
					updateRemainingCountText();
					eventLogger.withRandCredit(pendingCredit)
							.withAdLoaded(true)
							.withAddCredit(false)
							.send();
					break;

				// The spin credit was added, but clicks stay blocked here; they return only after
				// the credit dialog closes and the follow-up ad reports through onResult.
				case 3:
					showCreditDialog();
					updateRemainingCountText();
					pendingAction = -1;
					eventLogger.withRandCredit(pendingCredit)
							.withAdLoaded(true)
							.withAddCredit(true)
							.send();
					break;

				case 4:
					pendingAction = -1;
					setContainersClickable(clickEnabled);
					break;

				case 5:
					// This counts toward the rate prompt only on the successful ad-flow path.
					maybeShowRateDialog();
					pendingAction = -1;
					setContainersClickable(clickEnabled);
					break;

				case 6:
					showWatchVideoCreditDialog();
					pendingAction = -1;
					break;

				case 7:
					Toast.makeText(context,
							getString(R.string.add_credit_failed),
							Toast.LENGTH_SHORT).show();
					pendingAction = -1;
					break;

				case 8:
					Toast.makeText(context,
							getString(R.string.load_ad_failed),
							Toast.LENGTH_LONG).show();
					setContainersClickable(clickEnabled);
					eventLogger.withRandCredit(pendingCredit)
							.withAdLoaded(false)
							.withAddCredit(false)
							.send();
					AdManager.peekInstance().loadAds(adSlotId);
					break;
				case 9:
					refreshCreditText();
					break;
				case 10:
					// The re-query is scheduled by handleSurveyReward after a zero-credit survey
					// result.
					AccountManager.peekInstance().queryPollfish(pendingKey);
					break;
				case 11:
					updateCreditText();
					break;
				case 12:
					// Each tick recomputes the remaining time from the stored start time and
					// reschedules itself until it reaches zero, so a late tick only delays the
					// display.
					countdown.tick();
					updateRemainingCountText();

					if (countdown.getRemaining() > 0) {
						handler.sendEmptyMessageDelayed(12, 1000);
					}
					break;

				case 13:
					showClickAdTooHighDialog();
					break;

				default:
					break;
				}
			}
		};

		// This resumes the tick loop when Countdown.load found an unfinished cooldown.
		if(countdown.getRemaining()>0){
			handler.sendEmptyMessageDelayed(12, 1000);
		}

		// Paired with removeListener in onDestroy.
		AccountManager.peekInstance().addListener(this);
		return rootView;
	}

	protected void updateCreditText() {
		String msg = String.format(context.getString(R.string.my_credit_text),
				AccountManager.peekInstance().getBalance());

		myCreditText.setText(msg);

	}

	protected void updateInstallAppVisibility() {
		if (installAppContainer == null) {
			return;
		}
		if (AppList.getInstance().hasApps()) {
			installAppContainer.setVisibility(View.VISIBLE);
		} else {
			installAppContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Uses the account's initial credit as it stands; only when that value is 0 and this is the
	 * fragment's first spin does it generate one: 150..159 on the host's first launch, otherwise
	 * 100..109 (nextInt(10) yields 0..9). The host activity must be a MainActivity, or the cast
	 * throws.
	 */
	protected int calculateRandomCredit() {
		int r = AccountManager.peekInstance().getCreditInitial();

		if ((r == 0) && (randCount < 1)) {

			if(((MainActivity)this.getActivity()).isFirstLaunch()){
				r = 150 + random.nextInt(10);
			}else{
				r = 100 + random.nextInt(10);
			}
		}
		randCount++;

		return r;
	}

	public void updateSetPhoneVisibility() {
		// A null phone and an empty phone both show the set-phone entry.
		String phone = AccountManager.peekInstance().getPhone();

		if ((phone != null) && (phone.length() > 0)) {
			setPhoneContainer.setVisibility(View.GONE);
		} else {
			setPhoneContainer.setVisibility(View.VISIBLE);
		}
	}

	protected void updateRemainingCountText() {
		String msg = null;

		// While a cooldown runs, the container is disabled and shows mm:ss; otherwise it is
		// enabled and shows the remaining spin count.
		if (this.countdown.getRemaining() > 0) {
			if (remainCountContainer.isEnabled()) {
				remainCountContainer.setEnabled(false);
			}
			msg = countdown.formatRemaining();
		} else {
			if (!remainCountContainer.isEnabled()) {
				remainCountContainer.setEnabled(true);
			}
			msg = String.format(
					context.getString(R.string.remaining_rand_times),
					this.remainingRandTimes);

		}

		this.remainingCountText.setText(msg);
	}

	protected void updateWatchVideoCreditText() {
		int credit = AccountManager.peekInstance().getVideoCredit();
		// For example, a video credit of 300 formats as 150 and 300.
		String msg = String.format(this.getString(R.string.watch_video_credit),
				credit / 2, credit);

		this.watchVideoCreditText.setText(msg);

	}

	/**
	 * Covers only the spin, check-in and watch-video containers; onClick still drops every click
	 * while clickEnabled is false.
	 */
	protected void setContainersClickable(boolean b) {
		scrollNumberContainer.setClickable(b);
		checkInContainer.setClickable(b);
		watchVideoContainer.setClickable(b);
	}

	protected void showCreditDialog() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		CreditDialog dialog = new CreditDialog(a);
		dialog.setCredits(pendingCredit);
		// Listening for dismissal makes onDismissed show the slot ad afterwards.
		dialog.setListener(this);
		dialog.show();
		updateCreditText();
	}

	protected void showWatchVideoCreditDialog() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		// No listener is set, so closing this dialog shows no ad.
		CreditDialog dialog = new CreditDialog(a);
		dialog.setCredits(videoCredit);
		dialog.show();
		updateCreditText();
	}

	protected void showChanceOutDialog() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(getString(R.string.rand_chance_out));
		builder.setPositiveButton(getString(R.string.btn_i_know),
				null);

		builder.create().show();
	}

	protected void showVideoAdNotDoneDialog() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(getString(R.string.video_ad_not_done));
		builder.setPositiveButton(getString(R.string.btn_i_know),
				null);

		builder.create().show();
	}

	protected void showDailyLimitDialog() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(String.format(getString(R.string.today_balance_limit),
				AccountManager.peekInstance().getTodayBalance()));
		builder.setPositiveButton(getString(R.string.btn_i_know),
				null);

		builder.create().show();
	}

	/**
	 * Counts successful ad-flow completions in this fragment. On exactly the fifth, it shows the
	 * rate dialog if the stored tip value is still 0, then sets that value to 1 so the dialog does
	 * not come back.
	 */
	protected void maybeShowRateDialog() {

		clickCount++;
		if (clickCount == 5) {
			int tip = CallTipStore.getInstance().getTipGp();
			if (tip == 0) {
				CallTipStore.getInstance().setTipGp(tip + 1);
				RateDialog dialog = new RateDialog(context);
				dialog.show();
			}
		}
	}

	protected void showClickAdTooHighDialog() {
		Activity a = getActivity();
		if (a == null) {
			return;
		}
		// The cooldown starts before the dialog appears, so spins are blocked at once; the
		// once-per-second tick loop begins only when the dialog is confirmed or cancelled.
		countdown.start();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(getString(R.string.click_ad_too_high));
		builder.setPositiveButton(getString(R.string.btn_i_know),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(12);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				handler.sendEmptyMessage(12);
			}
		});

		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		// While a spin is in flight, clicks on every container are dropped.
		if (!clickEnabled) {
			return;
		}
		if (vid == R.id.scrollNumberCotainer) {
			clickedViewId = R.id.scrollNumberCotainer;
			startSpin();
		} else if (vid == R.id.check_in_container) {
			clickedViewId = R.id.check_in_container;
			Intent intent = new Intent();
			intent.setClass(context, DailyCheckinActivity.class);
			context.startActivity(intent);
		} else if (vid == R.id.watch_video_container) {
			clickedViewId = R.id.watch_video_container;
			if (AccountManager.peekInstance().isDayLimitReached()) {
				this.showDailyLimitDialog();
			} else {
				startWatchVideo();
			}

		} else if (vid == R.id.invite_container) {
			clickedViewId = R.id.invite_container;
			Intent intent = new Intent();
			intent.setClass(context, InviteActivity.class);
			startActivity(intent);
		} else if (vid == R.id.set_phone_container) {
			clickedViewId = R.id.set_phone_container;
			openLogin();
		} else if (vid == R.id.install_app_container) {
			// This branch and the credit branch leave clickedViewId unchanged.
			Intent intent = new Intent().setClass(context,
					InstallRecommandActivity.class);
			this.startActivity(intent);
		} else if (vid == R.id.scoreCreditCotainer) {
            openBuyCredits();
		}
	}

	/**
	 * Checks run in order: active cooldown (silently ignored), no spins left, daily limit reached;
	 * only then are clicks locked and an amount picked.
	 */
	protected void startSpin() {
		if(countdown.getRemaining()>0){
			return;
		}

		if (this.remainingRandTimes <= 0) {
			showChanceOutDialog();
		} else {
			if (AccountManager.peekInstance().isDayLimitReached()) {
				this.showDailyLimitDialog();
			} else {

				this.clickEnabled = false;
				this.setContainersClickable(clickEnabled);
				pendingCredit = this.calculateRandomCredit();
				this.rewardTable = AccountManager.peekInstance().getRewards();

				// For example, a pick of 105 with a carry of 20 becomes 125, giving digit targets
				// {1,2,5}; the modulo keeps three digits, so 990 plus 30 spins to 020.
				if (pendingCredit > 0 && pendingCredit < 1000) {

					pendingCredit += this.carryCredit;
					carryCredit = 0;
					pendingCredit = pendingCredit % 1000;
					scrollNumberView.reset();
					scrollNumberView.setTargets(new int[]{pendingCredit / 100, pendingCredit % 100
							/ 10, pendingCredit % 10});

					scrollNumberView.start();
				} else {
					// For an out-of-range pick, no credit is requested; only the current slot
					// count is reported, and the reels stop at 000.
					AccountManager.peekInstance().addCredit(
							0,
							CallSettings.current()
									.getSlotCount());
					scrollNumberView.reset();
					scrollNumberView.setTargets(new int[]{0, 0, 0});
					scrollNumberView.start();
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 100 is the request code that openLogin uses.
		if (requestCode == 100) {
			handleLoginResult(data);

		}
	}

	protected void openBuyCredits() {
		Intent intent = new Intent();
		intent.setClass(context, BuyCreditsActivity.class);
		startActivity(intent);


	}

	/**
	 * getPhone must return non-null here. Success needs both a stored phone and a true success
	 * extra; otherwise the result's message extra is toasted if it is non-empty.
	 */
	protected void handleLoginResult(Intent data) {
		String phone = AccountManager.peekInstance()
				.getPhone();

		boolean ok = false;
		if (data != null) {
			ok = data.getBooleanExtra("success", false);
		}

		if ((phone.length() > 0) && ok) {
			String tip = CallIndiaApplication.resolveString(R.string.set_phone_succ);
			Toast.makeText(this.getActivity(), tip, Toast.LENGTH_SHORT)
					.show();
			MainActivity mainActivity = (MainActivity) this.getActivity();
			mainActivity.refreshPhoneMenu();

		} else {
			if (data != null) {
				String tip = data.getStringExtra("message");
				if (!TextUtils.isEmpty(tip)) {
					Toast.makeText(this.getActivity(), tip, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
		updateCreditText();
		this.updateSetPhoneVisibility();

	}

	protected void refreshCreditText() {
		updateCreditText();

	}

	protected void openLogin() {

		Intent intent = new Intent();
		intent.putExtra("type", 3);
		intent.setClass(this.getActivity(), LoginActivity.class);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onAnimationEnd() {
		// Applies the same 1..999 test as startSpin.
		boolean fill = true;
		if (this.pendingCredit > 0 && this.pendingCredit < 1000) {
			fill = true;
		} else {
			fill = false;
		}

		boolean available = AdManager.peekInstance().isAvailable(adSlotId);

		// Credit is requested only when a slot ad is also ready, since that ad is shown after the
		// credit dialog closes; clickEnabled then stays false until the ad result arrives.
		if (available && fill) {
			if(this.remainingRandTimes>0){
				// The spin is counted locally before the result arrives; handleCreditResult adds
				// it back if adding the credit fails.
				this.remainingRandTimes--;
			}

			pendingAction = 1;
			AccountManager.peekInstance().addCredit(1,
					pendingCredit);

		} else {
			if (!fill) {
				handler.sendEmptyMessage(1);
			} else if (!available) {
				handler.sendEmptyMessage(8);
			}
			
			clickEnabled = true;
		}

	}

	@Override
	public void onEvent(int action, int result, Bundle extras) {
		// UI work from these events is posted to or sent through the handler rather than done in
		// place.
		if (action == 7) {
			if (this.pendingAction == 1) {
				this.handleCreditResult(result);
			} else if (this.pendingAction == 5) {
				this.handleClickAdResult(result);
			} else if (this.pendingAction == 6) {
				this.handleWatchVideoResult(result);
			}

		} else if (action == 10) {
			if (result == 0) {

				remainingRandTimes = AccountManager.peekInstance()
						.getTodayCount();
				handler.post(new Runnable() {

                    public void run() {
						updateRemainingCountText();
					}
				});
			}
		} else if (action == 3) {
			if (result == 0) {

				handler.post(new Runnable() {

                    public void run() {
						updateSetPhoneVisibility();

						updateCreditText();
					}
				});
			}
		} else if (action == 16) {
			if (result == 0) {
				handler.sendEmptyMessage(9);
			}
		} else if(action==18){
			handleSurveyReward(result, extras);

		}
	}

	/**
	 * extras must be non-null when result is 0. A positive survey credit refreshes the balance. A
	 * zero credit schedules at most two re-queries, after 15 s and then 60 s, and none after that.
	 */
	protected void handleSurveyReward(int result, Bundle extras) {
		if (result == 0) {

			int credits = extras.getInt("survey_credits");

			if (credits > 0) {
				handler.sendEmptyMessage(11);
			} else {
				surveyCount++;
				if (surveyCount == 1) {
					handler.sendEmptyMessageDelayed(10, 15000);
				} else if (surveyCount == 2) {
					handler.sendEmptyMessageDelayed(10, 60000);
				}

			}
		}

	}

	@Override
	public void onDismissed() {
		// Runs when the spin credit dialog closes; the ad's outcome comes back through onResult.
		AdManager.peekInstance()
                .show(adSlotId, 1, this);
	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Refreshes the balance and the phone entry each time the fragment becomes visible.
		if (!hidden) {
			updateCreditText();
			updateSetPhoneVisibility();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.updateCreditText();
		if (!firstResumeDone) {
			firstResumeDone = true;
		}

	}

	/**
	 * Routed by the last clicked container. For a spin, the ad's bucket sets the next carry and
	 * re-enables clicks, and the call statistics decide whether message 13 imposes the cooldown.
	 */
	@Override
	public void onResult(int event, CallDuration duration) {

		if (this.clickedViewId == R.id.scrollNumberCotainer) {
			this.applyAdSettings(duration);
			this.adStats.record(duration);

			if (this.adStats.isQualified() || this.adStats.isStreakReached()) {
				handler.sendEmptyMessage(13);
			}
		} else if (this.clickedViewId == R.id.watch_video_container) {
			this.handleVideoAdState(duration);
		}

	}

	/**
	 * Example: bucket 2 with rewards {0, 10, 30} gives a currentReward and carry of 30. A bucket
	 * past the end of the table, or a null table, gives 0 and index -1; a positive index whose
	 * reward is 0 also becomes -1.
	 */
	protected void applyAdSettings(CallDuration duration) {

		this.rewardIndex = duration.getBucket();
		this.adDurationSec = duration.getDuration() / 1000;

		if ((this.rewardTable != null)
				&& (this.rewardIndex < this.rewardTable.length)) {
			this.currentReward = this.rewardTable[this.rewardIndex];
		} else {
			this.currentReward = 0;
			this.rewardIndex = -1;
		}

		if (this.rewardIndex > 0) {
			if (this.currentReward == 0) {
				this.rewardIndex = -1;
			}

		}

		this.carryCredit = this.currentReward;

		// Always passes 0 here, which re-enables clicks and counts toward the rate prompt.
		this.handleClickAdResult(0);
	}

	protected void handleVideoAdState(CallDuration duration) {
		// Credit is granted only for a video watched to the end.
		if (duration.isEnded()) {
			pendingAction = 6;
			AccountManager.peekInstance().addCredit(6, this.videoCredit);
		} else {
			this.showVideoAdNotDoneDialog();
		}
	}

	protected void handleCreditResult(int result) {
		if (result == 0) { // add credit OK
			pendingAction = -1; // the spin count report below answers as event 7 too
			// The incremented slot count is committed before it is reported.
			CallSettings.current().incrementSlot().commit();
			AccountManager.peekInstance().addCredit(
					0,
					CallSettings.current()
							.getSlotCount());
			handler.sendEmptyMessage(3);

		} else { // add credit failed
			clickEnabled = true;
			handler.sendEmptyMessage(2); // do not forget to enable clicks
			this.remainingRandTimes++;
		}
	}

	protected void handleClickAdResult(int result) {
		this.clickEnabled = true;
		if (result == 0) { // add credit OK
			handler.sendEmptyMessage(5); // do not forget to enable clicks
		} else {
			handler.sendEmptyMessage(4); // add credit failed
		}
	}

	protected void handleWatchVideoResult(int result) {
		if (result == 0) { // add credit OK
			handler.sendEmptyMessage(6);
		} else {
			handler.sendEmptyMessage(7); // add credit failed
		}
	}

	/**
	 * Requires a ready ad and a video credit of 1..1999; otherwise it tells the user and starts
	 * loading an ad.
	 */
	protected void startWatchVideo() {
		this.videoCredit = AccountManager.peekInstance().getVideoCredit();

		AdManager adManager = AdManager.peekInstance();
		boolean available = adManager.isAvailable(AdManager
				.getDefaultMask());
		if ((available) && videoCredit > 0 && videoCredit < 2000) {
            adManager.show(
					AdManager.getDefaultMask(),
              1, this);
		} else {
			Toast.makeText(this.getActivity(),
					this.getString(R.string.watch_video_no_ad), Toast.LENGTH_SHORT)
					.show();
            adManager.loadAds(
					AdManager.getDefaultMask());
		}

	}

	@Override
	public boolean accepts(int action, int callerTag) {
		return callerTag == 0;
	}

	/**
	 * Tracks outgoing calls from ad results; incoming ones are skipped. Example: 6 answered out of
	 * 20 gives a rate of 0.3 and qualifies, 6 out of 40 does not, and 6 answered in a row
	 * qualifies on its own. An unanswered call resets only the streak.
	 */
	protected class AdStats {
		protected int okCount = 0;
		protected int allCount = 0;
		protected int seqCount = 0;
		protected double rate = 0.0;

		public void record(CallDuration duration) {
			if (duration.isIncoming()) {
				return;
			}

			this.allCount++;

			if (duration.isAnswered()) {

				this.seqCount++;
				this.okCount++;

			} else {
				this.seqCount = 0;
			}

			this.rate = okCount * 1.0 / allCount;

		}

		public boolean isQualified() {
			return (this.okCount >= 6) && (this.rate >= 0.2);
		}

		public boolean isStreakReached() {
			return this.seqCount >= 6;
		}

	}

	/**
	 * A ten-minute cooldown whose start time is committed to CallSettings, so a newly created
	 * fragment can resume it through load.
	 */
	protected class Countdown {
		protected int durationMs = 10 * 60 * 1000;
		protected long startTime = 0;
		protected int remainingMs = 0;

		public void load() {
			startTime = CallSettings.current()
					.getAddTime();
			// A stored start time of 0 means no cooldown has been started.
			if (startTime == 0) {
				remainingMs = 0;
			} else {
				remainingMs = computeRemaining(startTime);
			}

		}

		public void start() {
			this.startTime = System.currentTimeMillis();
			remainingMs = durationMs;
			CallSettings.current()
					.setAddTime(startTime).commit();
		}

		public void tick() {
			// Once the remaining time reaches 0, it stays there until start is called again.
			if(startTime>0 && remainingMs>0){
				remainingMs = computeRemaining(startTime);
			}
		}

		public long getRemaining() {
			return this.remainingMs;
		}

		public String formatRemaining() {
			// Example: 125000 ms gives minute 2 and 125 s total, so sec is 5 and the text is
			// 02:05.
			int minute = remainingMs / 60000;
			int time = (remainingMs) / 1000;

			int sec = time % 60;
			return String.format("%02d:%02d", minute, sec);
		}

		/**
		 * Clamps the elapsed time into 0..duration, so a start time in the future shows the full
		 * duration and an old one shows 0. Example: a start 4 minutes ago leaves 360000 ms.
		 */
		protected int computeRemaining(long start) {
			long now = System.currentTimeMillis();
			long passed = now - start;

			if (passed < 0) {
				passed = 0;
			}

			if (passed > durationMs) {
				passed = durationMs;
			}

			return (int) (durationMs - passed);
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		this.scrollNumberView.release();
		AccountManager.peekInstance().removeListener(this);
		// Dropping queued messages keeps delayed ticks and survey re-queries from running after
		// destruction.
		handler.removeCallbacksAndMessages(null);

	}

	@Override
	public void onAnimationStart() {
		//do nothing
	}
}
