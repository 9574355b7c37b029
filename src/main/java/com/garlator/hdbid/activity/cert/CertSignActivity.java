/*
 * Loads a pending QR-code request by the "qrcodeId" intent extra and then runs one of two flows.
 * For type "2" it only posts a scan confirmation. For other types it asks for the certificate PIN
 * and builds an SM2 signature in two parts: the local S1 goes to the server, and the server's
 * value is finished locally as S3. The signature is verified locally and then posted. mQrcodeData
 * is shared by every step and is only set once the fetch callback succeeds. onDestroy clears the
 * sign unit info that certSign reads to derive the certificate id.
 */
package com.garlator.hdbid.activity.cert;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlator.hdbid.R;
import com.garlator.hdbid.activity.common.BaseActivity;
import com.garlator.hdbid.bean.QrcodeDataBean;
import com.garlator.hdbid.bean.response.SignValueResponse;
import com.garlator.hdbid.certificate.KSCertInfo;
import com.garlator.hdbid.certificate.KSCertificate;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.service.CertService;
import com.garlator.hdbid.util.ButtonUtil;
import com.garlator.hdbid.util.CertUtil;
import com.garlator.hdbid.util.T;
import com.garlator.hdbid.widget.PinDialog;
import com.garlator.hdbid.widget.PinView;

public class CertSignActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set only in the getQrcodeData callback; onClick, postScanUserId, certSign and postSignature
	 * all dereference it, so they depend on that fetch having succeeded.
	 */
	private QrcodeDataBean mQrcodeData;

	private LinearLayout mSignLL;
	private Button mSignBtn;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_cert_sign);
	}

	@Override
	protected void initializeViews() {
		showTitle("扫码签名");

		mSignLL = this.findViewById(R.id.cert_sign_ll);

		mSignBtn = this.findViewById(R.id.cert_sign_btn);
		mSignBtn.setOnClickListener(this);
	}

	@Override
	protected void initializeData() {
		// A missing or empty id closes the screen before any network call is made.
		String qrcodeId = getIntent().getStringExtra("qrcodeId");
		if(qrcodeId == null || qrcodeId.isEmpty()) {
			T.showShort("扫码标识为空");
			this.finish();
			return;
		}

		CertService.getQrcodeData(qrcodeId, new BaseValueCallBack() {
			@Override
			public void onResult(Integer ret, String msg, Object object) {
				// Any nonzero ret is a failure: the message is shown and the screen closes, so
				// mQrcodeData stays null.
				if(ret != 0) {
					T.showShort(msg);
					CertSignActivity.this.finishActivity();
					return;
				}

				mQrcodeData = (QrcodeDataBean) object;
				if(mQrcodeData == null) {
					T.showShort("获取待签名信息为空");
					CertSignActivity.this.finishActivity();
					return;
				}

				// Type "2" is a confirmation with no signing. Otherwise the action picks the
				// labels: "1" is login, "2" is scan sign, anything else is certificate sign.
				if(mQrcodeData.getType().equals("2")) {
					showTitle("扫码确认");
					mSignBtn.setText("确认");
				} else {
					if(mQrcodeData.getAction().equals("1")) {
						showTitle("扫码登录");
						mSignBtn.setText("登录");
					} else if(mQrcodeData.getAction().equals("2")) {
						showTitle("扫码签名");
						mSignBtn.setText("签名");
					} else {
						showTitle("证书签名");
						mSignBtn.setText("签名");
					}
					// For type "1", certSignMode is called with mode "6" before signing, with no
					// certificate, signature or callback, so its result is ignored.
					if (mQrcodeData.getType().equals("1")) {
						CertService.certSignMode(mQrcodeData, "6",
								null, null, null);
					}
				}

				mSignLL.setVisibility(View.VISIBLE);

				// The flow starts automatically once the data arrives. The button repeats the same
				// step, for example after the PIN dialog was cancelled.
				if(mQrcodeData.getType().equals("2")) {
					postScanUserId();
				} else {
					certSignVerifyPin();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Ignores a repeated tap on the same view within the debounce window, so two flows cannot
		// start at once.
		if (ButtonUtil.isFastDoubleClick(view.getId())) {
			return;
		}

		if(view.getId() == R.id.cert_sign_btn) {
			if(mQrcodeData.getType().equals("2")) {
				postScanUserId();
			} else {
				certSignVerifyPin();
			}
		}
	}

	/**
	 * Success and failure both close the screen, so a confirmation is attempted once per screen.
	 */
	private void postScanUserId() {
		startLoading();
		CertService.postScanUserId(mQrcodeData, new BaseCallBack() {
			@Override
			public void onResult(Integer ret, String msg) {
				CertSignActivity.this.stopLoading();
				if(ret != 0) {
					T.showShort(msg);
					CertSignActivity.this.finishActivity();
					return;
				}
				T.showShort("确认成功");
				CertSignActivity.this.finishActivity();
			}
		});
	}

	private void certSignVerifyPin() {
		//显示密码弹窗并验证密码
		PinDialog pinDlg = new PinDialog(this);
		pinDlg.showPinDlg("验证证书密码", new PinView.OnResultCallBack() {
			@Override
			public void onResult(Integer result, String pin) {
				// Only OK continues to signing. Cancel shows a toast, and any other result does
				// nothing here.
				if(result == PinView.PIN_RESULT_OK) {
					certSign(pin);
				} else if(result == PinView.PIN_RESULT_CANCEL) {
					T.showShort("取消输入密码");
				}
			}
		});
	}

	private void certSign(String pin) {
		//获取证书操作对象
		String certId = CertUtil.genCertUserId(AppMgr.getInstance().getSignUnitInfo().getUniCreditCode());
		KSCertificate certificate = KSCertificate.getInstance();
		int verifyPin = certificate.verifyPin(certId, pin);
		// 0x2210 means the PIN is locked. Codes from 0x2201 to 0x220F mean a wrong PIN with the
		// tries left in the low part, so 0x2203 shows 3 tries left. Any other nonzero code gets
		// the generic message.
		if(verifyPin != 0) {
			if(verifyPin == 0x2210) {
				T.showShort("证书密码锁死");
			} else if(verifyPin > 0x2200 && verifyPin < 0x2210) {
				T.showShort("证书密码错误，剩余输入" + (verifyPin - 0x2200) + "次");
			} else {
				T.showShort("证书密码错误");
			}
			return;
		}

		// Loading stays visible from here on. Each failure branch in the callback below stops it,
		// and postSignature's callbacks stop it on completion.
		this.startLoading();

		//产生签名原文摘要
		String oriSrc = mQrcodeData.getMsgWrapper() != null && mQrcodeData.getMsgWrapper().equals("1")
				? "KSBASE64:" + mQrcodeData.getMsg() : mQrcodeData.getMsg();
		// oriSrc, with the "KSBASE64:" prefix when getMsgWrapper is "1", is hashed here and
		// verified later, so both steps must use the same string.
		String sm3Hash = certificate.hashForSign(certId, oriSrc, pin);

		//服务端部分签名1
		String keyId = certificate.getKeyId(certId, pin);
		KSCertInfo ksCertInfo = certificate.getCertInfo(certId);
		// signHandle links S1 to the later S3, so the same handle, certId and pin must go to
		// sm2PartSignS1 and sm2PartSignS3.
		long signHandle = certificate.sm2PartSignInit(certId, pin);
		String s1 = certificate.sm2PartSignS1(certId, signHandle, pin);

		// Sends the key id, certificate serial, S1 and the hash; the callback receives the
		// server's partial sign values.
		CertService.certServerPartSign(keyId,
				ksCertInfo.getCertSn(), s1, sm3Hash, new BaseValueCallBack() {
					@Override
					public void onResult(Integer ret, String msg, Object object) {
						if(ret != 0) {
							CertSignActivity.this.stopLoading();
							T.showShort(msg);
							return;
						}
						SignValueResponse.SignData signData = (SignValueResponse.SignData) object;
						// A null response or an empty value list aborts; only the first value is
						// used to finish the signature.
						if(signData == null || signData.getSignValue().size() == 0) {
							CertSignActivity.this.stopLoading();
							T.showShort("服务返回数据为空");
							return;
						}
						//本地产生部分签名3
						String sign3 = certificate.sm2PartSignS3(certId, signHandle, signData.getSignValue().get(0), pin);
						if(sign3 == null || sign3.length() == 0) {
							CertSignActivity.this.stopLoading();
							T.showShort("签名失败");
							return;
						}
						// The combined signature is checked against the certificate before
						// posting, so one that fails verification is never sent.
						boolean verifySign = certificate.verifySignature(certId,
								oriSrc, sign3, ksCertInfo.getCert());
						if(!verifySign) {
							CertSignActivity.this.stopLoading();
							T.showShort("验签失败");
							return;
						}
						postSignature(ksCertInfo.getCert(), ksCertInfo.getCertSn(), sign3);
					}
				});
	}

	private void postSignature(String cert, String certSn, String sign) {
		// Type "1" logs the signature and submits it through certSignMode with the request's
		// action; other types use postScanSign. Both close the screen only on success, and on
		// failure the button stays available for a retry.
		if (mQrcodeData.getType().equals("1")) {
			CertService.certSignLogPost(mQrcodeData, certSn, sign);
			CertService.certSignMode(mQrcodeData,
					mQrcodeData.getAction(), cert, sign, new BaseCallBack() {
						@Override
						public void onResult(Integer ret, String msg) {
							CertSignActivity.this.stopLoading();
							if (ret != 0) {
								T.showShort(msg);
								return;
							}
							if(mQrcodeData.getAction().equals("1")) {
								T.showShort("登录成功");
							} else {
								T.showShort("签名成功");
							}
							CertSignActivity.this.finishActivity();
						}
					});
		} else {
			CertService.postScanSign(mQrcodeData, cert, certSn, sign,
					new BaseCallBack() {
						@Override
						public void onResult(Integer ret, String msg) {
							CertSignActivity.this.stopLoading();
							if (ret != 0) {
								T.showShort(msg);
								return;
							}
							if(mQrcodeData.getAction().equals("1")) {
								T.showShort("登录成功");
							} else {
								T.showShort("签名成功");
							}
							CertSignActivity.this.finishActivity();
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the sign unit info stops a later screen from deriving a certificate id from
		// this session's unit.
		AppMgr.getInstance().setSignUnitInfo(null);
	}
}
