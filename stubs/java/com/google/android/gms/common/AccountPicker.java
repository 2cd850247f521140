// Stand-in for Play services' account picker (not served), as called by the served
// GoogleAccountCredential.newChooseAccountIntent(): the platform's own account chooser does the
// choosing and answers with AccountManager.KEY_ACCOUNT_NAME / KEY_ACCOUNT_TYPE, as the real one.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

	private AccountPicker() {
	}

	@SuppressWarnings("deprecation")
	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptionsBundle) {
		return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
				alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType,
				addAccountRequiredFeatures, addAccountOptionsBundle);
	}
}
