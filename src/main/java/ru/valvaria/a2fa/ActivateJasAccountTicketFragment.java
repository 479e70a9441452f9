/*
 * Runs the activation of a ticket and PIN that come in as arguments, and saves the resulting
 * account. onCreateView reads a serialized ticket and an optional PIN from its arguments and sends
 * them at once through the shared HTTP client, with a waiting dialog shown. On success the OTP URL
 * from the reply becomes an Account, which is typed and filled with server data and then saved
 * through the accounts store. Activation failures go to the error screen. If saving reports an
 * identical account, the user picks overwrite or duplicate and the account is saved again;
 * putAccount carries the account between the two saves.
 */
package ru.valvaria.a2fa;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

public class ActivateJasAccountTicketFragment extends BaseFragment
{
  private JasAccountTicket m_ticket;
  private String           m_pin              = null;
  /**
   * Set just before the first save, so that onSaveAccountFail can pass the same account to the
   * overwrite/duplicate dialog.
   */
  private Account          putAccount         = null;


  /**
   * The ticket is stored as its string form and decoded again by JasAccountTicket.fromString in
   * onCreateView. When pin is null the key is left out, so m_pin reads back as null.
   * onActivateJasTicketFail also uses this to build its retry arguments.
   */
  public static Bundle makeArgs(JasAccountTicket jasAccountTicket, String pin)
  {
    Bundle bundle = new Bundle();
    bundle.putString("jasAccountTicket", jasAccountTicket.toString());
    if(pin != null)
      bundle.putString("pin", pin);
    return bundle;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_activate_jas_account_ticket, container, false);
    clearBackToolbarButton();

    Bundle arguments = getArguments();
    if(arguments != null)
    {
      m_ticket = JasAccountTicket.fromString(arguments.getString("jasAccountTicket"));
      m_pin = arguments.getString("pin");
    }

    // This runs each time the view is created, so a recreated view sends the activation request
    // again.
    activateTicket();

    return view;
  }


  private void activateTicket()
  {
    // beginActivateJasTicket is evaluated as an argument, so the waiting dialog is already showing
    // when the request is issued.
    App.instance().httpClient().activateJasTicket(null, m_ticket, m_pin, beginActivateJasTicket());
  }


  private ResHandler<HttpClient.ActivateJasTicketResult> beginActivateJasTicket()
  {
    // Both the ok and the fail callback stop this dialog as their first step.
    WaitingDialog.startWaiting(this, getString(R.string.textAccountActivating));
    return RH.barrier(
            RH.live(this, RH.consumer(this::onActivateJasTicketOk, this::onActivateJasTicketFail)),
            RH.error(Error.builder().setMessageID(R.string.errorActivateAccount).buildConsumerAdapter(Error::showToast)));
  }


  private void onActivateJasTicketOk(HttpClient.ActivateJasTicketResult res)
  {
    WaitingDialog.stopWaiting();

    Account account = null;
    Error err = null;

    try
    {
      String otpUrl;
      if(res.mobileotp != null)
        otpUrl = res.mobileotp.otp;
      else
      if(res.mobileauth != null)
        otpUrl = res.mobileauth.otp;
      else
        throw new IllegalArgumentException("Field 'mobileotp' and 'mobileauth' is missing");

      // Parse errors here and the missing-field exception above both land in err, and account then
      // stays null.
      account = Otp.accountFromUrl(otpUrl);
    }
    catch (Exception ex)
    {
       err = Error.builder().setMessageID(R.string.errorActivateAccount).build(ex);
    }

    if(account == null)
    {
      NavHostFragment.findNavController(this)
              .navigate(
                      R.id.action_activateJasAccountTicketFragment_to_fragmentError,
                      Error.info(err).toBundle());

      return;
    }

    // As in the URL choice above, mobileotp wins when both fields are present. In the MOBILE
    // branch mobileauth is non-null, because otherwise the method returned above.
    if(res.mobileotp == null)
    {
      account.type = BaseAccount.Type.MOBILE;
      account.jas = new BaseAccount.Jas();
      account.jas.address = m_ticket.jasAddress;
      account.jas.tokenUID = res.mobileauth.tokenUID;
      account.jas.authkey = res.mobileauth.authkey;
    }
    else
    {
      account.type = BaseAccount.Type.OTP;
      // An OTP account gets Jas data only when the server sent a tokenUID. Otherwise account.jas
      // keeps whatever accountFromUrl produced.
      if(res.mobileotp.tokenUID != null)
      {
        account.jas = new BaseAccount.Jas();
        account.jas.address = m_ticket.jasAddress;
        account.jas.tokenUID = res.mobileotp.tokenUID;
      }
    }
    putAccount = account;

    // The first save uses UNKNOWN. An identical existing account comes back as
    // IdenticalAccountException in onSaveAccountFail.
    App.instance().accountsLiveData().put(
            account, BaseAccount.IdenticalTokensSolution.UNKNOWN,
            RH.barrier(
                    RH.live(this, RH.consumer(this::onSaveAccountOk, this::onSaveAccountFail)),
                    RH.error(Error.builder().setMessageID(R.string.errorSaveData).buildConsumerAdapter(Error::showToast))));
  }


  private void onActivateJasTicketFail(Exception e)
  {
    WaitingDialog.stopWaiting();
    Error.Info errInfo = Error.info(Error.builder().setMessageID(R.string.errorActivateAccount).build(e));
    // A PIN was used, so the error screen leads back to PIN entry with the flag set to true. Only
    // without a PIN, and for a host-lookup failure with that exact message ending, does the error
    // screen offer a retry into this fragment with the same ticket.
    if(m_pin != null)
    {
      errInfo.navResId = R.id.action_fragmentError_to_enterJasTicketPinFragment;
      errInfo.navArgs  = EnterJasTicketPinFragment.makeArgs(m_ticket, true);
    }
    else
    if(e instanceof UnknownHostException && e.getMessage().endsWith("No address associated with hostname"))
    {
      errInfo.retryNavResId = R.id.action_fragmentError_to_activateJasAccountTicketFragment;
      errInfo.retryNavArgs  = makeArgs(m_ticket, m_pin);
    }

    NavHostFragment.findNavController(this)
            .navigate(R.id.action_activateJasAccountTicketFragment_to_fragmentError, errInfo.toBundle());
  }


  private void onSaveAccountOk(Long accountId)
  {
    // The new id is published before this fragment is popped, so observers can react to the added
    // account.
    App.instance().accountsLiveData().addedAccount().postValue(accountId);
    NavHostFragment.findNavController(this).popBackStack();
  }


  private void onSaveAccountFail(Exception e)
  {
    // A duplicate token leads to a user choice here rather than to the error screen.
    if(e instanceof IdenticalAccountException)
    {
      showRewriteDialog(putAccount);
      return;
    }
    NavHostFragment.findNavController(this)
            .navigate(R.id.action_activateJasAccountTicketFragment_to_fragmentError,
                    Error.info(Error.builder().setMessageID(R.string.errorSaveData).build(e)).toBundle());
  }


  private void showRewriteDialog(Account account)
  {
    // The button lambdas write the choice into this holder, and the dismiss listener reads it.
    // AlertDialog runs a button's listener before it dismisses, so the chosen value is already set
    // when the save starts.
    AtomicReference<BaseAccount.IdenticalTokensSolution> res =
            new AtomicReference<>(
                    BaseAccount.IdenticalTokensSolution.UNKNOWN
            );

    new AlertDialog.Builder(requireContext())
            .setMessage(R.string.overwriteOrDuplicateAccount)
            .setCancelable(false)
            .setNegativeButton(
                    R.string.overwrite, (dialog, which) -> res.set(
                            BaseAccount.IdenticalTokensSolution.OVERWRITE
                    ))
            .setNeutralButton(
                    R.string.duplicate, (dialog, which) -> res.set(
                            BaseAccount.IdenticalTokensSolution.DUPLICATE
                    ))
            .setOnDismissListener(dialog -> App.instance().accountsLiveData().put(
                    account, res.get(),
                    RH.barrier(
                            RH.live(this, RH.consumer(this::onSaveAccountOk, this::onSaveAccountFail)),
                            RH.error(Error.builder().setMessageID(R.string.errorSaveData).buildConsumerAdapter(Error::showToast)))))
            .create()
            .show();
  }
}
