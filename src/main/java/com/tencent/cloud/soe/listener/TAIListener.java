/*
 * Receives answers: each real-time one, the end answer and failures.
 */
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;

/**
 * 口语评测结果回调
 */
public interface TAIListener {

  /**
   * Each answer of the evaluation server, as JSON, as it came.
   */
  void onMessage(String message);

  /**
   * The final answer, after a stop, the end of the audio or a file evaluation.
   */
  void onFinish(String message);

  /**
   * Exactly one exception is non-null; response holds the exception's message.
   */
  void onError(OralEvaluationRequest request, ClientException clientException,
      ServerException serverException, String response);
}
