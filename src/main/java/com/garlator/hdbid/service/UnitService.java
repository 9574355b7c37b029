/*
 * Sends the app's unit requests to the backend and hands each reply to a caller-supplied callback.
 * Each method builds its URL from SPMgr's server address, Util's server version and a fixed path,
 * adds the stored user token as a "token" header, and posts asynchronously through OkHttpUtils.
 * Replies are URL-decoded, parsed by JsonUtil and passed on as (ret, msg), or as (ret, msg, data)
 * for value callbacks. A transport failure is reported as -1000, and a decode or parse failure as
 * -1001. Many calls also attach a "sign" form field produced by SSLUtil.signData.
 */
package com.garlator.hdbid.service;

import com.garlator.hdbid.bean.CreateUnitData;
import com.garlator.hdbid.bean.request.CreateUnitRequest;
import com.garlator.hdbid.bean.response.BaseResponse;
import com.garlator.hdbid.bean.response.CreateUnitResponse;
import com.garlator.hdbid.bean.response.UnitBillResponse;
import com.garlator.hdbid.bean.response.UnitChangeMsgResponse;
import com.garlator.hdbid.bean.response.UnitChangeResponse;
import com.garlator.hdbid.bean.response.UnitCodeCheckResponse;
import com.garlator.hdbid.bean.response.UnitListResponse;
import com.garlator.hdbid.bean.response.UnitUserDetailResponse;
import com.garlator.hdbid.bean.response.UnitUserListResponse;
import com.garlator.hdbid.bean.response.WxPayResponse;
import com.garlator.hdbid.interfaces.BaseCallBack;
import com.garlator.hdbid.interfaces.BaseValueCallBack;
import com.garlator.hdbid.model.AppMgr;
import com.garlator.hdbid.model.SPMgr;
import com.garlator.hdbid.util.FileUtil;
import com.garlator.hdbid.util.JsonUtil;
import com.garlator.hdbid.util.SSLUtil;
import com.garlator.hdbid.util.Util;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.builder.PostFormBuilder;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * Has no fields, so concurrent calls share nothing here. The server address and token are read
 * from SPMgr at the moment of each call, so a token stored later does not affect requests already
 * built.
 */
public class UnitService {

    /**
     * Sends no form fields, only the token header, so the list returned depends entirely on which
     * user's token SPMgr holds when this is called. On success the callback receives
     * UnitListResponse.getData() as its value.
     */
    public static void getUnitList(final BaseValueCallBack callBack) {
        String path = "/ent/list";
        // The three parts are joined with no separator added, so the slash at the start of the
        // path is what separates it from the version part. Every method in this class builds its
        // URL the same way.
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        // Only the relative path is logged, not the full URL with the host.
        Util.logDebug("getUnitList url: " + path);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // OkHttpUtils calls this for transport-level failures, so there is no
                        // reply body to parse.
                        Util.logDebug("getUnitList response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            // -1000 marks a network or transport failure, and the value is null.
                            // Callers can tell it apart from -1001 (bad reply) and from the
                            // server's own ret codes.
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            // The reply body is treated as URL-encoded text and decoded as a whole
                            // before JSON parsing. A '+' in the body becomes a space, and a
                            // malformed '%' escape throws, which lands in the catch below as
                            // -1001.
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getUnitList response: " + response);
                            // Only the fields mapped by UnitListResponse are read. The ret value
                            // is passed on unchecked, so a server-side error still reaches
                            // onResult with its own code and message.
                            UnitListResponse mResponse = JsonUtil.toObject(response, UnitListResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getUnitList response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                // -1001 means a reply arrived but could not be decoded or turned
                                // into a response object.
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the invitation code as the "code" form field. The data passed on comes from
     * UnitCodeCheckResponse, so its shape is whatever that class maps.
     */
    public static void unitInviteCodeCheck(String inviteCode, final BaseValueCallBack callBack) {
        String path = "/usercode/info";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("unitCodeCheck url: " + path);
        // The invitation code is written to the debug log in plain text.
        Util.logDebug("unitCodeCheck request: code=" + inviteCode);
        // Unlike getUnitList, this call carries a form field, so the server looks up the code
        // rather than relying on the token alone.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("code", inviteCode)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("unitCodeCheck response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("unitCodeCheck response: " + response);
                            // A reply that does not fit UnitCodeCheckResponse ends in the catch
                            // with -1001 rather than a partial object.
                            UnitCodeCheckResponse mResponse = JsonUtil.toObject(response, UnitCodeCheckResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("unitCodeCheck response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to send the invitation code for a unit. The unit is named by its business
     * licence code in the busLicenseCode field, not by uniCreditCode as in the other calls. Only
     * ret and msg come back.
     */
    public static void forgetUnitInviteCode(String licenseCode, final BaseCallBack callBack) {
        // The endpoint path is the only thing tying this call to the invitation-code resend on the
        // server. The form carries just the licence code.
        String path = "/entuser/sendCode";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("forgetUnitInviteCode url: " + path);
        Util.logDebug("forgetUnitInviteCode request: busLicenseCode=" + licenseCode);
        // The licence code is sent as given, without Util.urlEncode.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("busLicenseCode", licenseCode)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("forgetUnitInviteCode response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("forgetUnitInviteCode response: " + response);
                            // Only ret and msg are read here, so any extra fields the server
                            // returns are dropped.
                            BaseResponse mResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("forgetUnitInviteCode response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                // BaseCallBack has no value slot, so failures here report only the
                                // code and the exception text.
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Pairs an invitation code with a unit's uniCreditCode and sends both as form fields. The
     * outcome is reported only through ret and msg.
     */
    public static void joinUnit(String unitCode, String inviteCode, final BaseCallBack callBack) {
        String path = "/entuser/applyent";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("joinUnit url: " + path);
        // Both the invitation code and the unit code appear in the debug log.
        Util.logDebug("joinUnit request: code=" + inviteCode + "&uniCreditCode=" + unitCode);
        // Neither field passes through Util.urlEncode, unlike the text fields in createUnitBank
        // and createUnit.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("code", inviteCode)
                .addParams("uniCreditCode", unitCode)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("joinUnit response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("joinUnit response: " + response);
                            // Parsed as a plain BaseResponse, since the caller gets no data object
                            // back.
                            BaseResponse mResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("joinUnit response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Sends bank account details tied to an invitation code. The four strings map to the form
     * fields code, entBankAccount, accountBank and subBank, in that order.
     */
    public static void createUnitBank(String inviteCode, String bankAccount, String bankName, String bankBranch, final BaseCallBack callBack) {
        String path = "/ent/transferaccounts";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("createUnitBank url: " + path);
        // The log line shows the raw values before encoding, so the bank name and branch appear
        // here unencoded even though they are sent encoded.
        Util.logDebug("createUnitBank request: code=" + inviteCode + "&entBankAccount=" + bankAccount + "&accountBank=" + bankName + "&subBank=" + bankBranch);
        // Only the bank name and branch go through Util.urlEncode before being added. The code and
        // account number are added as given.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("code", inviteCode)
                .addParams("entBankAccount", bankAccount)
                .addParams("accountBank", Util.urlEncode(bankName))
                .addParams("subBank", Util.urlEncode(bankBranch))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("createUnitBank response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("createUnitBank response: " + response);
                            // The result carries no data, so callers learn the outcome only from
                            // ret and msg.
                            BaseResponse mResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("createUnitBank response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Collects values from CreateUnitData, from the AppMgr singleton and from image files, and
     * posts them as one JSON object rather than a form. On success the callback receives
     * CreateUnitResponse.getData().
     */
    public static void createUnit(final CreateUnitData mData, final BaseValueCallBack callBack) {
        String path = "/ent/create";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("createUnit url: " + path);
        // The request object is filled field by field. Any field left unset keeps whatever default
        // CreateUnitRequest gives it when serialized.
        CreateUnitRequest mRequest = new CreateUnitRequest();
        // The invitation code and the credit code are copied without encoding, while free-text and
        // image fields are URL-encoded.
        mRequest.setCode(mData.getInfoData().getInviteCode());
        mRequest.setAddress(Util.urlEncode(mData.getInfoData().getUnitAddress()));
        // The ID images come from AppMgr as already-stored strings and are not read from files
        // here. They have to be set on AppMgr before this call.
        mRequest.setIdPictureFront(Util.urlEncode(AppMgr.getInstance().getAuthContactIdFront()));
        mRequest.setIdPictureFrontBack(Util.urlEncode(AppMgr.getInstance().getAuthContactIdBack()));
        // The licence photo file is read and converted to Base64, then URL-encoded. Base64 text
        // can contain '+', '/' and '=', which the encoding escapes.
        mRequest.setLicenseData(Util.urlEncode(FileUtil.readFileDataToBase64(mData.getLicenseData().getLicensePhotoPath())));
        // The unit's credit code from the info step is sent under the licence-code field.
        mRequest.setLicenseCode(mData.getInfoData().getUnitCreditCode());
        // The seal type is always sent as "1", whatever the seal photo holds.
        mRequest.setSealType("1");
        // The seal photo is read from the path held in the licence step, like the licence photo
        // above.
        mRequest.setSeal(Util.urlEncode(FileUtil.readFileDataToBase64(mData.getLicenseData().getSealPhotoPath())));
        // The authorisation type selects which group of fields is filled. With type 1, only the
        // authorisation-letter photo is added.
        if (mData.getAuthData().getType() == 1) {
            mRequest.setAuthBook(Util.urlEncode(FileUtil.readFileDataToBase64(mData.getAuthData().getSqsPhotoPath())));
        } else if (mData.getAuthData().getType() == 2) {
            // With type 2, both legal-person ID photos are read from their file paths and encoded,
            // the legal name is URL-encoded, and the ID number is sent raw.
            mRequest.setLegalIdPictureFront(Util.urlEncode(FileUtil.readFileDataToBase64(mData.getAuthData().getFrSFZZMPhotoPath())));
            mRequest.setLegalIdPictureBack(Util.urlEncode(FileUtil.readFileDataToBase64(mData.getAuthData().getFrSFZFMPhotoPath())));
            mRequest.setLegalName(Util.urlEncode(mData.getAuthData().getFrName()));
            mRequest.setLegalIdNo(mData.getAuthData().getFrIdNo());
        } else if (mData.getAuthData().getType() == 3) {
            // With type 3, the bank account, bank name, branch and amount are sent. Only the name
            // and branch are URL-encoded.
            mRequest.setEntBankAccount(mData.getAuthData().getBankAccount());
            mRequest.setAccountBank(Util.urlEncode(mData.getAuthData().getBankName()));
            mRequest.setSubBank(Util.urlEncode(mData.getAuthData().getBankBranch()));
            mRequest.setAmount(mData.getAuthData().getBankMoney());
        }
        // The auth mode is always sent, even for a type outside 1–3. For example, type 4 sends
        // authMode "4" with none of the three groups filled.
        mRequest.setAuthMode(String.valueOf(mData.getAuthData().getType()));
        // Serialization happens after every field is set, so the JSON includes the encoded Base64
        // images.
        String request = JsonUtil.toJson(mRequest);
        Util.logDebug("createUnit request: " + request);
        // Logs the body length. With several Base64-encoded photos inline the body can be large,
        // and the full body is also logged just above.
        Util.logDebug("createUnit request length: " + request.length());
        // Uses postString with an explicit JSON media type instead of a form post. The server
        // receives exactly the serialized string as the request body.
        OkHttpUtils.postString()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .content(request)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("createUnit response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("createUnit response: " + response);
                            // A reply that does not fit CreateUnitResponse ends in the catch with
                            // -1001.
                            CreateUnitResponse mResponse = JsonUtil.toObject(response, CreateUnitResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("createUnit response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the unit code together with a signature and passes on UnitChangeMsgResponse.getData().
     */
    public static void getUnitChangeMsg(String unitCode, final BaseValueCallBack callBack) {
        String path = "/entupload/changemsg";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("getUnitChangeMsg url: " + path);
        Util.logDebug("getUnitChangeMsg request: uniCreditCode=" + unitCode);
        // The signed text is just the unit code. For unit "ABC123", the signature covers the exact
        // string "ABC123".
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        // SSLUtil.signData receives the key file argument and the plain text, and returns the
        // signature as a string. The server presumably checks it against the same uniCreditCode
        // value sent below.
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("sign", Util.urlEncode(sign))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getUnitChangeMsg response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getUnitChangeMsg response: " + response);
                            UnitChangeMsgResponse mResponse = JsonUtil.toObject(response, UnitChangeMsgResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getUnitChangeMsg response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Only the unit code and change type are always sent. Each other text argument is added only
     * when it holds at least one character.
     */
    public static void unitInfoChange(String unitCode, int changeType, String unitName, String legalName, String legalIdNo,
                                      String unitLicense, String unitSeal, String legalSeal, final BaseValueCallBack callBack) {
        String path = "/entupload/change";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("unitInfoChange url: " + path);
        // Only the unit code and change type are logged. The optional fields and images do not
        // appear.
        Util.logDebug("unitInfoChange request: uniCreditCode=" + unitCode + "&changeType=" + changeType);
        // As in getUnitChangeMsg, only the unit code is signed. None of the changed values are
        // covered by the signature.
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        // The builder is kept in a variable so that optional fields can be added below before the
        // request is built.
        PostFormBuilder mBuilder = OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("sign", Util.urlEncode(sign))
                .addParams("changeType", String.valueOf(changeType));
        // Null and empty strings are both skipped, so passing "" leaves a field out rather than
        // sending it blank.
        if (unitName != null && unitName.length() != 0) {
            mBuilder.addParams("entName", Util.urlEncode(unitName));
        }
        if (legalName != null && legalName.length() != 0) {
            mBuilder.addParams("legalName", Util.urlEncode(legalName));
        }
        // The legal ID number is sent raw under the key "legalIdno", unlike the URL-encoded text
        // fields around it.
        if (legalIdNo != null && legalIdNo.length() != 0) {
            mBuilder.addParams("legalIdno", legalIdNo);
        }
        // The licence and seal arguments are sent URL-encoded as given. This method does not read
        // them from files.
        if (unitLicense != null && unitLicense.length() != 0) {
            mBuilder.addParams("entProve", Util.urlEncode(unitLicense));
        }
        if (unitSeal != null && unitSeal.length() != 0) {
            mBuilder.addParams("entSeal", Util.urlEncode(unitSeal));
        }
        if (legalSeal != null && legalSeal.length() != 0) {
            mBuilder.addParams("legalSeal", Util.urlEncode(legalSeal));
        }
        // Building is deferred until here so that every optional field added above is included in
        // the request.
        mBuilder.build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("unitInfoChange response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("unitInfoChange response: " + response);
                            // The value passed on is UnitChangeResponse.getData().
                            UnitChangeResponse mResponse = JsonUtil.toObject(response, UnitChangeResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("unitInfoChange response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Posts the unit's billing details with a signature. Its reply is handed on whole rather than
     * only a data part.
     */
    public static void unitInfoChangePay(String unitCode, String taxNo, String email, String unitAddress, String unitTel,
                                         String bankName, String bankAccount, String deviceIp, final BaseValueCallBack callBack) {
        String path = "/entupload/changepay";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        Util.logDebug("unitInfoChangePay url: " + path);
        Util.logDebug("unitInfoChangePay request: uniCreditCode=" + unitCode);
        // Only the unit code is signed. The tax, contact and bank fields travel without signature
        // coverage.
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        // Only the address goes through Util.urlEncode. The tax number, email, phone, bank name,
        // account and device IP are added as given.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("sign", Util.urlEncode(sign))
                .addParams("taxno", taxNo)
                .addParams("email", email)
                .addParams("address", Util.urlEncode(unitAddress))
                .addParams("telphone", unitTel)
                .addParams("openBank", bankName)
                .addParams("bankAccount", bankAccount)
                .addParams("deviceIp", deviceIp)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("unitInfoChangePay response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("unitInfoChangePay response: " + response);
                            WxPayResponse mResponse = JsonUtil.toObject(response, WxPayResponse.class);
                            if (callBack != null) {
                                // The callback's value is the whole WxPayResponse object rather
                                // than a getData() result, so callers read any payment fields from
                                // it directly.
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse);
                            }
                        } catch (Exception e) {
                            Util.logDebug("unitInfoChangePay response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches a unit's bill data using the unit code and its signature. The value passed on is
     * UnitBillResponse.getData().
     */
    public static void getUnitBillList(String unitCode, final BaseValueCallBack callBack) {
        String path = "/ent/invoiceUrl";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        // In this method the signature is computed before the debug lines, unlike
        // getUnitChangeMsg. The order has no effect on the request.
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        // The log tag says getUnitBill, so log searches should use that name and not the method
        // name.
        Util.logDebug("getUnitBill url: " + path);
        Util.logDebug("getUnitBill request: uniCreditCode=" + unitCode);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("sign", Util.urlEncode(sign))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getUnitBill response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getUnitBill response: " + response);
                            // A reply that does not fit UnitBillResponse ends in the catch with
                            // -1001.
                            UnitBillResponse mResponse = JsonUtil.toObject(response, UnitBillResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getUnitBill response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to resend a bill to an email address. The outcome is reported only through
     * ret and msg.
     */
    public static void sendUnitBillToEmail(String unitCode, String unitBillId, String userEmail, final BaseCallBack callBack) {
        String path = "/invoice/resend";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        // The signature covers the unit code, but the form sends orderId, email and sign without a
        // uniCreditCode field. The unit code reaches the server only through the signature.
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        Util.logDebug("sendUnitBillToEmail url: " + path);
        Util.logDebug("sendUnitBillToEmail request: uniCreditCode=" + unitCode);
        // The order ID and email are added without encoding, and only the signature is
        // URL-encoded.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("orderId", unitBillId)
                .addParams("email", userEmail)
                .addParams("sign", Util.urlEncode(sign))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("sendUnitBillToEmail response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("sendUnitBillToEmail response: " + response);
                            // Parsed as BaseResponse, since no value is returned for this call.
                            BaseResponse mResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("sendUnitBillToEmail response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Lists a unit's users and passes UnitUserListResponse.getData() to the callback.
     */
    public static void getUnitUserList(String unitCode, final BaseValueCallBack callBack) {
        String path = "/entuser/list";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        // Same signing scheme as the other unit-level queries: the plain text is the unit code
        // alone.
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        Util.logDebug("getUnitUserList url: " + path);
        Util.logDebug("getUnitUserList request: uniCreditCode=" + unitCode);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("uniCreditCode", unitCode)
                .addParams("sign", Util.urlEncode(sign))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getUnitUserList response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getUnitUserList response: " + response);
                            // A reply that does not fit UnitUserListResponse ends in the catch
                            // with -1001.
                            UnitUserListResponse mResponse = JsonUtil.toObject(response, UnitUserListResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getUnitUserList response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches one unit user by id, scoped to a unit code. The signature covers only the unit code,
     * not the user id.
     */
    public static void getUnitUserDetail(Integer unitUserId, String unitCode, final BaseValueCallBack callBack) {
        String path = "/entuser/detail";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        String plainText = unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        // Signing is done before the logs and the request build, so the signature is fixed before
        // the form is assembled.
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        Util.logDebug("getUnitUserDetail url: " + path);
        Util.logDebug("getUnitUserDetail request: uniCreditCode=" + unitCode);
        // The form carries euId, uniCreditCode and sign.
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("euId", String.valueOf(unitUserId))
                .addParams("uniCreditCode", unitCode)
                .addParams("sign", Util.urlEncode(sign))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("getUnitUserDetail response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage(), null);
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("getUnitUserDetail response: " + response);
                            // The value passed on is UnitUserDetailResponse.getData().
                            UnitUserDetailResponse mResponse = JsonUtil.toObject(response, UnitUserDetailResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg(), mResponse.getData());
                            }
                        } catch (Exception e) {
                            Util.logDebug("getUnitUserDetail response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage(), null);
                            }
                        }
                    }
                });
    }

    /**
     * Sends an audit decision for a certificate log entry. The form carries logId, uniCreditCode,
     * auditStatus and reason.
     */
    public static void unitUserCertCheck(Integer logId, String unitCode, String checkStatus, String refuseReason, final BaseCallBack callBack) {
        String path = "/cert/auditing";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        // The text is built as a query string. For example, logId 5 with status "1" gives
        // "logId=5&auditStatus=1", and a null logId becomes "logId=null&…".
        String plainText = "logId=" + logId + "&" + "auditStatus=" + checkStatus;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        // The signature is computed but not sent with this request
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        Util.logDebug("unitUserCertCheck url: " + path);
        Util.logDebug("unitUserCertCheck request: logId=" + logId + "&auditStatus=" + checkStatus);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("logId", String.valueOf(logId))
                .addParams("uniCreditCode", String.valueOf(unitCode))
                .addParams("auditStatus", checkStatus)
                .addParams("reason", Util.urlEncode(refuseReason))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("unitUserCertCheck response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("unitUserCertCheck response: " + response);
                            // Only ret and msg are read, so the caller gets no data object back.
                            BaseResponse mResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("unitUserCertCheck response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Removes a user from a unit, sending the user id, unit code, reason and a signature. The
     * outcome is reported only through ret and msg.
     */
    public static void unitUserDel(String unitCode, Integer unitUserId, String reason, final BaseCallBack callBack) {
        String path = "/entuser/del";
        String url = SPMgr.getServerUrl() + Util.getServerVersion() + path;
        // Unlike most calls here, the signed text covers two sent fields. For example, user 7 in
        // unit "ABC123" signs "euId=7&uniCreditCode=ABC123", and a null id becomes "euId=null".
        String plainText = "euId=" + unitUserId + "&" + "uniCreditCode=" + unitCode;
        String privateKeyFile = "YOUR_PRIVATE_KEY";
        String sign = SSLUtil.signData(privateKeyFile, plainText);
        Util.logDebug("unitUserDel url: " + path);
        // Only the user id is logged, not the unit code or reason.
        Util.logDebug("unitUserDel request: euId=" + unitUserId);
        OkHttpUtils.post()
                .url(url)
                .addHeader("token", SPMgr.getUserToken())
                .addParams("euId", String.valueOf(unitUserId))
                .addParams("uniCreditCode", unitCode)
                .addParams("reason", Util.urlEncode(reason))
                .addParams("sign", Util.urlEncode(sign))
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Util.logDebug("unitUserDel response: " + e.getLocalizedMessage());
                        if (callBack != null) {
                            callBack.onResult(-1000, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        try {
                            String response = URLDecoder.decode(s, "UTF-8");
                            Util.logDebug("unitUserDel response: " + response);
                            // Parsed as BaseResponse, since this call returns no value.
                            BaseResponse mResponse = JsonUtil.toObject(response, BaseResponse.class);
                            if (callBack != null) {
                                callBack.onResult(mResponse.getRet(), mResponse.getMsg());
                            }
                        } catch (Exception e) {
                            Util.logDebug("unitUserDel response: " + e.getLocalizedMessage());
                            if (callBack != null) {
                                callBack.onResult(-1001, e.getLocalizedMessage());
                            }
                        }
                    }
                });
    }

}
