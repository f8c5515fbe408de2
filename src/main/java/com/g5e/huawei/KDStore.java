/*
 * Connects the engine's native store interface to the HMS in-app purchase client. It fetches
 * product details on demand, launches purchase screens, restores owned purchases and consumes
 * finished ones. Every service call is asynchronous: its success and failure listeners update a
 * RequestImpl and pass it to the store context through onRequestStateChanged. Purchase screens
 * report back through onActivityResult, matched by a request code drawn from a fixed range.
 * Receipts still waiting to be consumed are kept in SharedPreferences, so a consumption cut short
 * by an app restart is retried when the next instance is built.
 */
package com.g5e.huawei;

import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the provider contract for the store layer and, through OnResultListener, receives the
 * activity results of the purchase screens it starts.
 */
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener
{
  private static final String TAG = "KDStore[Huawei]";

  /**
   * Request codes cycle from FIRST inclusive to LAST exclusive, that is 2222 through 3332;
   * onActivityResult ignores any code outside that range and leaves those results to other
   * listeners.
   */
  private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
  private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
  /**
   * The counter is static, so all instances share it; starting it at LAST makes the first
   * generated code wrap to 2222.
   */
  private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

  private final KDNativeStore.Context m_Context;
  /**
   * Keys are raw purchase-data JSON strings with a true value; the key set lists the receipts
   * whose consumption the service has not yet confirmed.
   */
  private final SharedPreferences m_UnfinishedPurchases;
  //{{[@PRODUCT_TYPES]
  private String m_NonconsumablesSubstring = null;
  /**
   * Both substrings come from the config and drive GetProductType; a null or empty value means no
   * product is classed as a subscription or as a one-time purchase.
   */
  private String m_SubscriptionsSubstring = null;
  //}}[@PRODUCT_TYPES]
  private String m_StoreID = "";

  /**
   * Создает соединение с сервисом покупок
   */
  private IapClient m_IapClient;

  /**
   * Кэш запросов {ID товара - детализация с сервера}
   */
  private final Map<String, ProductInfo> m_ProductRequests = new HashMap<>();

  /**
   * Кэш деталей о продуктах
   */
  private final Map<String, ProductImpl> m_Products = new HashMap<>();

  /**
   * Кэш запросов покупок
   */
  private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();

  /**
   * Registers for activity results, opens the preferences store and the IAP client, reads the
   * config, then replays unfinished consumptions; the client must exist before that replay because
   * ConsumeProduct returns early when it is null.
   */
  public KDStore(KDNativeStore.Context a_Context) {
    m_Context = a_Context;
    m_Context.getNative().onResultListeners.add(this);
    // The preferences file name is the class name plus ".unfinished", so it stays the same across
    // launches.
    m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);

    m_IapClient = Iap.getIapClient(m_Context.getNative().getActivity());

    JSONObject config = m_Context.getConfig();
    if (config != null) {
      m_StoreID = config.optString("STORE_ID", "");
      //{{[@PRODUCT_TYPES]
      m_SubscriptionsSubstring = config.optString("SUBSCRIPTIONS", null);
      m_NonconsumablesSubstring = config.optString("NONCONSUMABLES", null);
      //}}[@PRODUCT_TYPES]
    }

    // Only logs the environment and sandbox status; nothing else waits on its outcome.
    CheckEnvironment();

    // Отложенное инициирование потребления ненадежных покупок
    Map<String, ?> a_CurrentUnfinished = m_UnfinishedPurchases.getAll();
    // Each stored receipt is rebuilt into a PURCHASED request, sent for consumption and reported
    // to the context, so the game sees the purchase again even if it never got it before the
    // restart. The key stays stored until consumption succeeds or reports the item not owned or
    // already consumed.
    for (String strCurrent: a_CurrentUnfinished.keySet()) {
      try {
        InAppPurchaseData purchaseData = new InAppPurchaseData(strCurrent);

        RequestImpl request = new RequestImpl(purchaseData.getProductId());
        request.SetData(strCurrent);
        request.SetState(KD_STORE_PURCHASED, null); // покупка совершена

        // consume only purchased products
        ConsumeProduct(request);

        m_Context.onRequestStateChanged(request);
      } catch (Throwable exc) {
        exc.printStackTrace();
        // A receipt that cannot be parsed would fail on every launch, so it is dropped instead of
        // being retried.
        m_UnfinishedPurchases.edit().remove(strCurrent).commit();
      }
    }
  }

  @Override
  public void Close() {
    // From here on ConsumeProduct does nothing, which also stops pending consume retries at their
    // next attempt.
    m_IapClient = null;
    m_Context.getNative().onResultListeners.remove(this);
  }

  @Override
  public String GetTitle() {
    return "HUAWEI AppGallery";
  }

  @Override
  public String GetAppLink() {
    return "https://appgallery.cloud.huawei.com/ag/n/app/C" + m_StoreID;
  }

  @Override
  public KDNativeStore.Product GetProduct(String a_ProductID) {
    // Product lookup is a three-step cache. Call 1 marks the ID with a null entry in
    // m_ProductRequests, starts the fetch and throws KD_EAGAIN. Once the fetch stores a
    // ProductInfo, call 2 moves it into m_Products and still throws KD_EAGAIN. Call 3 returns the
    // product. A null entry in m_Products means the store rejected the ID.
    if (!m_Products.containsKey(a_ProductID)) {
      ProductInfo pi = m_ProductRequests.get(a_ProductID);
      if (pi == null) {
        // Детализация продукта еще не получена от сервера магазина
        if (!m_ProductRequests.containsKey(a_ProductID)) {
          // Если запрос еще не выполнялся
          m_ProductRequests.put(a_ProductID, null);
          RequestProductDetails(a_ProductID);
        }
      }
      else {
        // Детализация продукта уже получена от сервера магазина,
        // "переносим" ее в постоянный кэш.
        m_ProductRequests.remove(a_ProductID);
        m_Products.put(a_ProductID, new ProductImpl(pi));
      }

      // продукта пока что нет
      throw new KDNativeError(KDNativeError.KD_EAGAIN);
    }

    KDNativeStore.Product a_Result = m_Products.get(a_ProductID);
    // Only RequestProductDetails puts null here, for the error codes it treats as product
    // unavailable, so such IDs throw KD_ENOENT on every later call without another fetch.
    if (a_Result == null) { // Запрос к серверу не дал результата
      throw new KDNativeError(KDNativeError.KD_ENOENT);
    }

    return a_Result;
  }

  @Override
  public KDNativeStore.Request BeginPurchase(KDNativeStore.Product a_Product) {
    RequestImpl request = new RequestImpl(a_Product.GetID());

    // The request is stored under its code before the purchase screen starts, so onActivityResult
    // can find it.
    int requestCode = generateRequestId();
    m_Requests.put(requestCode, request);

    // Runs asynchronously; the returned request stays in the purchasing state until
    // onActivityResult updates it. If the purchase intent cannot be created, only a log entry is
    // written.
    StartPaymentActivity(requestCode, a_Product.GetID());

    return request;
  }

  @Override
  public void FinishPurchase(KDNativeStore.Request a_Request, boolean force) {
    RequestImpl request = (RequestImpl) a_Request;
    String purchaseData = request.GetReceipt();

    // GetReceipt is null unless the request is PURCHASED or RESTORED, so canceled or failed
    // requests, and calls without force, do nothing here.
    if (force && purchaseData != null) {
      // The receipt is saved with commit, which writes it synchronously, before consumption
      // starts; if the app dies before the service confirms, the constructor retries it on the
      // next launch.
      m_UnfinishedPurchases.edit().putBoolean(request.GetReceipt(), true).commit();
      ConsumeProduct(request);
    }
  }

  @Override
  public KDNativeStore.Request RestorePurchases() {
    int requestCode = generateRequestId();
    // A null product ID marks this as the aggregate restore request; each owned purchase is
    // reported through its own separate request.
    RequestImpl request = new RequestImpl(null);

    m_Requests.put(requestCode, request);

    QueryProducts(request);

    return request;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Example: code 2222 is handled, while 3333 and 1234 are ignored.
    if (requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST)
      return;

    RequestImpl request = m_Requests.get(requestCode);
    try {
      if (resultCode == Activity.RESULT_OK) {
        //  Анализируем результат и способ оплаты.
        PurchaseResultInfo purchaseResultInfo = m_IapClient.parsePurchaseResultInfoFromIntent(data);

        // Return code 0 is success and carries the purchase data, 60000 is a cancel in the
        // purchase UI, and any other code is turned into text by GetResultDesc.
        switch (purchaseResultInfo.getReturnCode()) {
          case 0:
            request.SetData(purchaseResultInfo.getInAppPurchaseData());
            request.SetState(KD_STORE_PURCHASED, null);
            break;
          case 60000:
            // Покупка была отменен в пользовательском интерфейсе.
            request.SetState(KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
            break;
          default:
            Log.e(TAG, "purchaseResultInfo error: " + purchaseResultInfo.getReturnCode());
            request.SetState(KD_STORE_FAILED, GetResultDesc(purchaseResultInfo.getReturnCode()));
            break;
        }
      }
      else {
        // Any result other than RESULT_OK, including the user backing out of the screen, ends as
        // FAILED rather than CANCELED.
        request.SetState(KD_STORE_FAILED, "Unknown error");
      }
    }
    catch (Throwable exc) {
      exc.printStackTrace();
      request.SetState(KD_STORE_FAILED, exc.getLocalizedMessage());
    }

    // Runs after both the normal path and the exception path, so the context always hears the
    // outcome for a request code in range.
    m_Context.onRequestStateChanged(request);
  }

  /**
   * Проверка сервиса покупок
   */
  private void CheckEnvironment() {
    m_IapClient.isEnvReady()
        .addOnSuccessListener(result -> {
          Log.i(TAG, "Environment ready");
          CheckSandbox();
        })
        .addOnFailureListener(e -> Log.e(TAG, "Environment error"));
  }

  /**
   * Проверка режима Sandbox
   */
  private void CheckSandbox() {
    m_IapClient.isSandboxActivated(new IsSandboxActivatedReq())
        .addOnSuccessListener(result -> {
          // Either a sandbox user or a sandbox build counts as sandbox mode; the result is only
          // logged.
          if(result.getIsSandboxUser() || result.getIsSandboxApk()){
            Log.i(TAG, "Sandbox active");
          }
          else {
            Log.i(TAG, "Sandbox is not active");
          }
          Log.i(TAG, "Sandbox: " + result.getErrMsg());
        })
        .addOnFailureListener(e -> Log.e(TAG, "CheckSandbox error: " + e.getLocalizedMessage()));
  }

  /**
   * Обработка полученных покупок
   */
  private void QueryProducts(RequestImpl request) {
    // Starts the restore at price type 0 with no continuation token.
    QueryProducts(request, 0, null);
  }

  /**
   * Обработка полученных покупок
   */
  private void QueryProducts(RequestImpl request, int priceType, String continuationToken) {
    // Walks price types 0, 1 and 2 in turn and fetches every page of each by continuation token,
    // so one restore makes at least three calls to obtainOwnedPurchases.
    OwnedPurchasesReq ownedPurchasesReq = createOwnedPurchasesReq(continuationToken, priceType);
    Task<OwnedPurchasesResult> task = m_IapClient.obtainOwnedPurchases(ownedPurchasesReq);
    task.addOnSuccessListener(result -> {
      if (result == null)
      {
        Log.e(TAG, "obtainOwnedPurchases: result is null");
        request.SetState(KD_STORE_FAILED, "Unknown error");
        m_Context.onRequestStateChanged(request);
        return;
      }

      List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();

      if (inAppPurchaseDataList == null)
      {
        Log.e(TAG, "obtainOwnedPurchases: inAppPurchaseDataList is null");
        request.SetState(KD_STORE_FAILED, "Unknown error");
        m_Context.onRequestStateChanged(request);
        return;
      }

      // Each owned purchase is reported at once as its own RESTORED request. The first entry that
      // fails to parse fails the whole restore and stops further paging, but entries already
      // reported stay reported.
      for (String data : inAppPurchaseDataList)
      {
        try {
          InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(data);

          RequestImpl requestExtra = new RequestImpl(inAppPurchaseData.getProductId());
          requestExtra.SetData(data);
          requestExtra.SetState(KD_STORE_RESTORED, null);
          m_Context.onRequestStateChanged(requestExtra);
        } catch (Throwable exc) {
          Log.e(TAG, "obtainOwnedPurchases exception: " + exc.getLocalizedMessage());
          request.SetState(KD_STORE_FAILED, "Unknown error");
          m_Context.onRequestStateChanged(request);
          return;
        }
      }

      // continuationToken - параметр используется для получению в следующем запросе остальных покупок
      // если среди продукта будут подписки, то их нужно обрабатывать в отдельном ответе т.к.
      // для них задан priceType = 2
      String continuationTokenStr = result.getContinuationToken();

      // Example: type 0 returns a token, so type 0 is fetched again with it; a later empty token
      // moves on to type 1 with a null token; after type 2 ends, the aggregate request is marked
      // RESTORED.
      if (continuationTokenStr != null && !continuationTokenStr.isEmpty())
        QueryProducts(request, priceType, result.getContinuationToken());
      else {
        // консоль отдаст нам все продукты для priceType = 0,1,2 поэтому нужно
        // проходить через них в цикле, меняя priceType(0,1,2)
        // перед началом следующего цикла получения покупок нужно обнулить параметр continuationToken = null
        if(priceType != 2)
          QueryProducts(request, priceType + 1, null);
        else {
          request.SetState(KD_STORE_RESTORED, null);
          m_Context.onRequestStateChanged(request);
          Log.i(TAG, "obtainOwnedPurchases: success");
        }
      }
    });
    task.addOnFailureListener(ex -> {
      Log.e(TAG, "obtainOwnedPurchases fail: " + ex.getLocalizedMessage());
      request.SetState(KD_STORE_FAILED, "Unknown error");
      m_Context.onRequestStateChanged(request);
    });
  }

  /**
   * Формирует объект запроса дерализации о продукте
   */
  private ProductInfoReq createProductInfoReq(String productID) {
    List<String> productIdList = new ArrayList<String>();
    productIdList.add(productID);

    ProductInfoReq req = new ProductInfoReq();
    // 0 - Расходник.
    // 1 - Однократная покупка.
    // 2 - Возобновляемая подписка.
    req.setPriceType(GetProductType(productID));
    // The price type comes from GetProductType's substring match on the ID, so the config must
    // classify subscriptions and one-time items for their details to be found.
    req.setProductIds(productIdList);
    return req;
  }

  /**
   * Формирует объект запроса покупки
   */
  private PurchaseIntentReq createPurchaseIntentReq(String productID) {
    PurchaseIntentReq req = new PurchaseIntentReq();
    req.setProductId(productID);
    req.setPriceType(GetProductType(productID)); // тип покупки

    return req;
  }

  /**
   * Формирует объект запроса потребления расходника
   */
  private static ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(String purchaseData) {
    ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
    try {
      // If the data cannot be parsed, the request is returned without a purchase token and the
      // consume call is still made; its failure then goes through ConsumeProduct's failure
      // listener.
      InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(purchaseData);
      String purchaseToken = inAppPurchaseData.getPurchaseToken();
      req.setPurchaseToken(purchaseToken);

    } catch (Throwable exc) {
      Log.e("IAP", "createConsumeOwnedPurchaseReq exception: " + exc.getLocalizedMessage());
    }

    return req;
  }

  /**
   * Формирует объект запроса покупок
   */
  private static OwnedPurchasesReq createOwnedPurchasesReq(String continuationToken, int priceType) {
    OwnedPurchasesReq req = new OwnedPurchasesReq();
    // A null token asks for the first page of the given price type.
    req.setPriceType(priceType);
    req.setContinuationToken(continuationToken);
    return req;
  }

  /**
   * Запускает активити в которой можно произвести покупку
   */
  private void StartPaymentActivity(int requestCode, String strProductID) {
    PurchaseIntentReq req = createPurchaseIntentReq(strProductID);
    Task<PurchaseIntentResult> task = m_IapClient.createPurchaseIntent(req);
    // The purchase UI is started for result from the native activity with this requestCode, so its
    // outcome arrives in onActivityResult under the same code.
    task.addOnSuccessListener(result -> {
      if (result == null) {
        Log.e(TAG, "createPurchaseIntent: result is null");
        return;
      }

      Status status = result.getStatus();
      if (status == null) {
        Log.e(TAG, "createPurchaseIntent: status is null");
        return;
      }

      // Without a resolution there is no purchase screen to show; the request is left unchanged
      // and only a log entry is written.
      if (status.hasResolution()) {
        try {
          status.startResolutionForResult(m_Context.getNative().getActivity(), requestCode);
        } catch (IntentSender.SendIntentException exp) {
          Log.e(TAG, "startResolutionForResult exception: " + exp.getMessage());
        }
      }
      else {
        Log.e(TAG, "createPurchaseIntent: Intent is null");
      }
    });
    task.addOnFailureListener(e -> {
      Log.e(TAG, e.getMessage());
      if (e instanceof IapApiException) {
        IapApiException apiException = (IapApiException) e;
        int returnCode = apiException.getStatusCode();
        Log.e(TAG, "createPurchaseIntent returnCode: " + returnCode);
      }
    });
  }

  /**
   * Выполняет запрос детализации покупки
   */
  private void RequestProductDetails(String strProductID) {
    ProductInfoReq req = createProductInfoReq(strProductID);
    Task<ProductInfoResult> task = m_IapClient.obtainProductInfo(req);
    // Only the first ProductInfo in the list is kept, since the request asks for a single ID. A
    // null or empty result removes the pending marker, so the next GetProduct call fetches again.
    task.addOnSuccessListener(result -> {
      // Сохраняем полученную информацию о товаре.
      if ((result != null) && !result.getProductInfoList().isEmpty()) {
        m_ProductRequests.put(strProductID, result.getProductInfoList().get(0));
      }
      else {
        // Магазин вернул пустой набор информации.
        m_ProductRequests.remove(strProductID);
      }
    });
    task.addOnFailureListener(e -> {
      Log.e(TAG, "obtainProductInfo '" + strProductID + "' error: " + e.getMessage());
      // Removing the marker lets a later GetProduct call retry, unless the code check below marks
      // the product unavailable for good.
      m_ProductRequests.remove(strProductID);
      if (e instanceof IapApiException) {
        IapApiException apiException = (IapApiException) e;
        int returnCode = apiException.getStatusCode();
        Log.e(TAG, "obtainProductInfo returnCode: " + returnCode);

        // На эти коды продукт считается недоступным
        if (returnCode == 60002
            || returnCode == 60003
            || returnCode == 60007
            || returnCode == 60054)
          m_Products.put(strProductID, null);
      }
    });
  }

  /**
   * Обрабатывает покупку продукта
   */
  private void ConsumeProduct(RequestImpl request) {
    // This check also ends the retry chain after Close.
    if (m_IapClient == null) // надечная защита от ошибки
      return;

    // The listeners read the receipt again when they run; it is still available because nothing
    // changes the request state after consumption starts.
    Task<ConsumeOwnedPurchaseResult> task = m_IapClient.consumeOwnedPurchase(createConsumeOwnedPurchaseReq(request.GetReceipt()));
    task.addOnSuccessListener(result -> m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit());
    task.addOnFailureListener(e -> {
      Log.e(TAG, e.getMessage());
      if (e instanceof IapApiException) {
        IapApiException apiException = (IapApiException) e;
        int returnCode = apiException.getStatusCode();
        Log.e(TAG, "consumeOwnedPurchase returnCode: " + returnCode);
        // 60052 and 60053 mean the item is not owned or is already consumed, so nothing is left to
        // consume and the stored receipt is dropped. Any other service error code schedules
        // another attempt one second later on the main thread, and again after each failure.
        // Failures that are not IapApiException are only logged and leave the receipt stored.
        if (returnCode == 60052 || returnCode == 60053) {
          m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
        }
        else {
          // Возможно сервис магазина пока что не готов, не исбираем на него ошибку
          new Handler(Looper.getMainLooper()).postDelayed(() -> ConsumeProduct(request), 1000);
        }
      }
    });
  }

  /**
   * Maps an ID to the IAP price type by substring match, checking subscriptions first. With
   * SUBSCRIPTIONS "sub" and NONCONSUMABLES "gold", the ID "gold.sub" gets 2, "gold.pack" gets 1
   * and "coins" gets 0.
   */
  private int GetProductType(String strProductID) {
    //{{[@PRODUCT_TYPES]
    if ((m_SubscriptionsSubstring != null) && !m_SubscriptionsSubstring.isEmpty()
        && strProductID.contains(m_SubscriptionsSubstring))
      return 2; // возобновляемая подписка

    if ((m_NonconsumablesSubstring != null) && !m_NonconsumablesSubstring.isEmpty()
        && strProductID.contains(m_NonconsumablesSubstring))
      return 1; // однократная покупка
    //}}[@PRODUCT_TYPES]

    return 0; // расходник
  }

  /**
   * Свод кодов ошибок
   */
  private String GetResultDesc(int a_Code) {
    // Known codes map to localized strings from the context or to fixed text; 0 gives an empty
    // string, and unlisted codes give "Unknown error: " followed by the number, for example
    // "Unknown error: 60099".
    switch (a_Code) {
      case 0:
        return "";

      case -1:
        return m_Context.getString("purchase_error");

      case 60000:
        return m_Context.getString("purchase_canceled");
      case 60001:
        return m_Context.getString("purchase_error");
      case 60002:
        return "[DEV] IAP_NOT_ACTIVATED";
      case 60003:
        return m_Context.getString("purchase_invalid");

      case 60005:
        return m_Context.getString("service_offline");
      case 60006:
        return m_Context.getString("purchase_invalid");
      case 60007:
        return m_Context.getString("service_unavailable");

      case 60050:
        return m_Context.getString("purchase_denied");
      case 60051:
        return "Failure to purchase since item is already owned";
      case 60052:
        return "Failure to consume since item is not owned";
      case 60053:
        return "Failure to consume since item is consumed";
      case 60054:
        return m_Context.getString("purchase_denied");
      case 60055:
        return m_Context.getString("purchase_denied");

      default:
        return "Unknown error: " + a_Code;
    }
  }

  /**
   * Получение уникального номера запроса
   */
  private static int generateRequestId() {
    // Example: from the initial 3333, v is 3334, which is at or past LAST, so 2222 is returned;
    // later calls give 2223 and so on up to 3332, then wrap to 2222 again.
    int v = m_RequestSerialNo + 1;
    if (v >= ACTIVITY_REQUEST_CODE_LAST)
      v = ACTIVITY_REQUEST_CODE_FIRST;
    m_RequestSerialNo = v;

    return v;
  }

  /**
   * Holds one purchase attempt or restored purchase: the raw purchase JSON, its parsed form, a
   * state and an error text, all set only through SetData and SetState.
   */
  static class RequestImpl extends KDNativeStore.Request {
    final String m_ProductID;
    private int m_State = KD_STORE_PURCHASING;
    private String m_OriginalData = null;
    private InAppPurchaseData m_Data = null;
    private String m_Error = null;

    RequestImpl(String a_ProductID) {
      super();

      m_ProductID = a_ProductID;
    }

    /**
     * Keeps the raw string for GetReceipt and the parsed object for GetOrderID and
     * GetNativeObject; a parse failure marks the request FAILED, and a later SetState call
     * overwrites that.
     */
    private void SetData(String a_Data) {
      m_OriginalData = a_Data;
      try {
        m_Data = new InAppPurchaseData(m_OriginalData);
      }
      catch (Throwable exc) {
        exc.printStackTrace();
        SetState(KD_STORE_FAILED, "Unknown error");
      }
    }

    @Override
    public Object GetNativeObject() {
      return m_Data;
    }

    @Override
    public String GetOrderID() {
      return m_Data.getOrderID();
    }

    @Override
    public String GetProductID() {
      return m_ProductID;
    }

    @Override
    public String GetReceipt() {
      // Чек доступен только для совершенных (0) или восстановленных (2) покупок
      if ((m_State == KD_STORE_PURCHASED) || (m_State == KD_STORE_RESTORED))
        return m_OriginalData;
      else
        return null;
    }

    @Override
    public int GetState() {
      return m_State;
    }

    @Override
    public String GetLocalizedError() {
      return m_Error;
    }

    /**
     * The error text is replaced together with the state, so setting a success state with null
     * clears any earlier error.
     */
    final void SetState(int a_State, String a_Error) {
      m_State = a_State;
      m_Error = a_Error;
    }
  }

  /**
   * Read-only wrapper that exposes a ProductInfo through the store's product interface; the reward
   * amount is always 0 and the icon URL always null.
   */
  static class ProductImpl extends KDNativeStore.Product {
    final ProductInfo m_Info;

    ProductImpl(ProductInfo a_Info) {
      super();

      m_Info = a_Info;
    }

    @Override
    public String GetID() {
      return m_Info.getProductId();
    }

    @Override
    public Object GetNativeObject() {
      m_Info.getSubPeriod();

      return m_Info;
    }

    @Override
    public String GetLocalizedTitle() {
      return m_Info.getProductName();
    }

    @Override
    public String GetLocalizedDescription() {
      return m_Info.getProductDesc();
    }

    @Override
    public String GetLocalizedPrice() {
      return m_Info.getPrice();
    }

    @Override
    public String GetCurrencyCode() {
      return m_Info.getCurrency();
    }

    @Override
    public int GetRewardAmount() {
      return 0;
    }

    @Override
    public String GetIconURL() {
      return null;
    }
  }
}
