package $core$teltetix$50$1074;

public interface ErrorCallback
{
  public void onError(final int errorCode) throws ClientException;
}
