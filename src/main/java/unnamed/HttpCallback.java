/*
 * Receives either a converted response of type T or an HttpException.
 */
package unnamed;

import com.galravo.lib.http.HttpException;

public interface HttpCallback<T> {
   void onResponse(T response);

   void onError(HttpException e);
}
