package psi.bioreactor.core.communication.dispatch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.OutgoingMessage;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.IWatchDog;

/**
 * Асинхронная реализация {@link MessageSender} с очередью исходящих сообщений
 * для клиентских соединений транспорта.
 * @param <O>
 */
public class ClientMessageSender<O extends OutgoingMessage>
implements Runnable, MessageSender<O> {
  private static final Logger logger = 
      Logger.getLogger(ClientMessageSender.class.getName());
  
  /**
   * On a full queue the caller blocks for up to OFFER_TIMEOUT_MS, then the message is dropped. The
   * queue is not cleared in detecting mode, so it holds the backlog while the transport is down.
   */
  private static final int QUEUE_CAPACITY  = 5000;
  private static final int OFFER_TIMEOUT_MS = 500; 
  
  // Максимальный и стандартный размер применяемых буферов
  private static final int MAX_BUFFER_LEN = 256000;
  /**
   * The buffer starts at DEF_BUFFER_LEN and only grows in serializeAndSend. MAX_BUFFER_LEN limits
   * which messages trigger growth, not the grown size.
   */
  private static final int DEF_BUFFER_LEN = 16000;
  
  private final BlockingQueue<O> outgoingQueue;
  private final int queueCapacity;
  private volatile ModuleState state;
  
  private final String key;
  
  private final Transport transport;
  private final SequenceProvider provider;
  
  private final Pinger<O> pinger;
  private final boolean initialDetecting;
  private volatile boolean detecting;
  
  private final IWatchDog watchDog;
  
  // Массив для вывода пакета
  private ByteBuffer bb;
  
  // Текущий поток отправителя
  private volatile Thread thread;

  /**
   * Создать нового отправителя сообщений клиентских устройств
   * @param transport -- завязанный транспорт
   * @param pinger -- пингер
   * @param provider -- провайдер номеров последовательности
   * @param initialDetecting -- начальный детектирующий режим
   * @param watchDog -- управляющий отправителем вотчдог
   */
  public ClientMessageSender(Transport transport, Pinger<O> pinger, 
      SequenceProvider provider, boolean initialDetecting, IWatchDog watchDog) {
    this.transport = transport;
    this.key = "snd-" + Utilities.shortConnId(transport.getKey());
    this.pinger = pinger;
    this.provider = provider;
    this.initialDetecting = initialDetecting;
    this.watchDog = watchDog;
    
    queueCapacity = QUEUE_CAPACITY;
    outgoingQueue = new LinkedBlockingQueue<>(queueCapacity);
    state = ModuleState.CREATED;
  }
  
  @Override
  public ModuleState state() {
    return state;
  }

  @Override
  public String getKey() {
    return key;
  }
  
  @Override
  public String toString() {
    return key;
  }

  /**
   * Busy and ready notifications are ignored by client senders.
   */
  @Override
  public void busy(Object connId, long pauseUntil) {
  }

  @Override
  public void ready(Object conId) {
  }

  @Override
  public void startup() throws ModuleException {
    // Waits until a previous sender thread that is still stopping has finished.
    if (state == ModuleState.STOP_PENDING)
      Utilities.joinThread(thread);
    // Discards messages queued while the thread was stopped, so a restart does not send them.
    outgoingQueue.clear();
    state = ModuleState.START_PENDING;
    // Создание потока 
    thread = new Thread(this, getKey());
    thread.start();
  }

  @Override
  public void shutdown() throws ModuleException {
    state = ModuleState.STOP_PENDING;
  }

  @Override
  public boolean isAsync() {
    // Для клиентских отправителей всегда must be true
    return true;
  }

  @Override
  public boolean setAsync(boolean async) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Messages are queued even while stopping or stopped. Nothing drains them until the next
   * startup, which clears the queue. With excludeMode and a null connId, the message gets a null
   * connId and goes to all connections.
   */
  private void sendMessageAsync(Object connId, O message, boolean excludeMode) {
    if (state == ModuleState.STOPPED || state == ModuleState.STOP_PENDING) {
      // Сообщение всё равно ставится в очередь
      if (logger.isLoggable(Level.FINE))
        logger.fine("Client sender thread is stopped: " + getKey());
    }
    
    // Для отправки всем, кроме одного (sendMessageToAllBut), указать исключаемый conId
    if (excludeMode && connId != null) message.setExcludeConnId(connId); 
    else message.setConnId(connId);
    
    // Warns once the queue is more than half full: with 5000 slots, less than 2500 remaining means
    // more than 2500 queued.
    if (outgoingQueue.remainingCapacity() < queueCapacity/2) {
      if (logger.isLoggable(Level.FINE))
        logger.fine("Client sender queue becomes to be stacked: " +
            getKey() + ": " + outgoingQueue.size());
    }
    
    try {
      final boolean ret = outgoingQueue.offer(message, 
          OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      if (ret) {
        if (logger.isLoggable(Level.FINEST))
          logger.log(Level.FINEST, "Message added: " +
              getKey() + " op=" + message.getOperation());
      } else {
        logger.severe("Client message dropped (queue full): " +
            getKey() + " op=" + message.getOperation());
      }
    } catch (InterruptedException ex) {
      logger.log(Level.SEVERE, 
          "Interrupted in " + getKey() + " in sendMessageAsync()", ex);
      Thread.currentThread().interrupt();
    }
  }

  /**
   * A null connId is replaced by the transport's own id, so null never means broadcast here. Use
   * sendMessageToAll for that.
   */
  @Override
  public void sendMessage(Object connId, O message) {
    
    // Если connId не указан, используется connId транспорта
    
    if (connId == null)
      connId = transport.getConnId();
    
    sendMessageAsync(connId, message, false);
  }

  @Override
  public IncomingMessage sendMessageSync(Object connId, O message) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void sendMessageSyncNoWait(Object connId, O message) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void sendMessageToAll(O message) {
    sendMessageAsync(null, message, false);
  }

  @Override
  public void sendMessageToAllBut(Object excludeConnId, O message) {
    sendMessageAsync(excludeConnId, message, true);
  }

  @Override
  public Collection<Object> connIds() {
    return transport.connIds();
  }
  
  /**
   * Detecting mode and the buffer are reset on every start, back to initialDetecting and
   * DEF_BUFFER_LEN.
   */
  @Override
  public void run() {
    detecting = initialDetecting; 
    bb = ByteBuffer.allocate(DEF_BUFFER_LEN);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    
    state = ModuleState.STARTED;
    logger.info("Thread started");
    
    if (watchDog != null)
      watchDog.register(getKey(), 10000L);
    
    while (state == ModuleState.STARTED) {
      if (watchDog != null)
        watchDog.alive(getKey());
      // The loop exits only at the next state check, so this pass still runs. A sleep or poll in
      // it throws InterruptedException at once, because the flag is still set.
      if (Thread.currentThread().isInterrupted()) {
        // Прерывание потока -- завершаем цикл
        logger.log(Level.SEVERE, "Thread interrupt requested");
        state = ModuleState.STOP_PENDING;
      }
      
      try {
        // В режиме детектирования -- пауза перед следующей попыткой
        if (detecting)
          Thread.sleep(500);
        else if (transport.state() != ModuleState.STARTED) {
          // Транспорт не запущен -- переходим в режим детектирования
          setDetecting(true);
          continue;
        }
        
        O message = null;
        if (pinger != null) {
          try {
            message = pinger.evaluatePinging(detecting, outgoingQueue.isEmpty());
          } catch (PingerTimeoutException ex) {
            // Этой исключительной ситуацией является
            // "последовательность таймаутов"
            handleSendException(null, ex, false);
            continue;
          }
        }
        // Reads as (!detecting && message == null) || pinger == null. With a pinger, detecting
        // mode sends only pinger messages and leaves the queue waiting. Without one, the queue is
        // always polled.
        if (!detecting && message == null || pinger == null)
          message = outgoingQueue.poll(500, TimeUnit.MILLISECONDS);
        if (message == null)
          continue;
     
        serializeAndSend(message);
      } catch (InterruptedException ex) {
        logger.log(Level.SEVERE, "Interrupted");
        transport.notifyChanged(new StatusEvent(transport, "destroyed", null));
        state = ModuleState.STOP_PENDING;
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Unexpected exception", e);
      }
    }
    
    // Cleanup runs before STOPPED is set, so state() reports STOPPED only after the watchdog
    // entry, queue and pinger status are released.
    if (watchDog != null)
      watchDog.unregister(getKey());
    
    // Ещё очищаем очередь -- могли быть не все сообщения отправлены
    outgoingQueue.clear();
    resetStatus();
    
    state = ModuleState.STOPPED;
    logger.info("Thread stopped");
  }

  private void serializeAndSend(O message) throws InterruptedException {
    if (provider != null)
      provider.setSequence(message);
    
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "Message popped: op=" + message.getOperation() + 
          " q: " + outgoingQueue.size());
    }
    
    final Object connId = message.getConnId();
    final Object excludedConnId = message.getExcludeConnId();
    
    // Если сообщение не помещается в буфер (но не длиннее MAX_BUFFER_LEN) -
    // пересоздать буфер большего размера. Этот буфер уже никогда не уменьшается
    final int len = message.length();
    // Example: capacity 16000 and a 20000-byte message give max(30000, 32000) = 32000. A
    // 250000-byte message gives 260000, so the grown buffer can exceed MAX_BUFFER_LEN.
    if (len > bb.capacity() && len <= MAX_BUFFER_LEN) {
      // Запас 10000 байт сверх длины сообщения, но не меньше удвоенного буфера
      final int newLen = Math.max(len + 10000, 2 * bb.capacity());
      bb = ByteBuffer.allocate(newLen);
      bb.order(ByteOrder.LITTLE_ENDIAN);
    }
    
    // Resets the bounds left by the previous message before serializing into the reused buffer.
    bb.position(0);
    bb.limit(bb.capacity());
    try {
      message.serialize(bb);
    } catch (MessageException ex) {
      transport.notifyChanged(new StatusEvent(transport, "error", connId));
      logger.log(Level.SEVERE, "Message exception occured", ex);
      // По ошибке сериализации сообщение никогда не будет доставлено
      return;
    }
    
    try {
      // Время отправки фиксируется перед отправкой
      message.setSentTimeMs(System.currentTimeMillis());
      
      // connId takes precedence. The exclusion applies only when connId is null, and with both
      // null the data goes to all connections.
      if (connId != null)
        transport.sendData(connId, bb);
      else if (excludedConnId != null)
        transport.sendDataToAllBut(excludedConnId, bb);
      else 
        transport.sendDataToAll(bb);
      
      // The pinger is told only after a send that did not throw.
      if (pinger != null)
        pinger.sentMessage();
      
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("Message sent to transport: id=" + message.getId());
      }
    } catch (InterruptedException ex) {
      // Передавать interrupt некуда. Этот exception должен
      // оборвать цикл выполнения потока.
      throw ex;
    } catch (IOException ex) {
      // Это естественные исключения 
      handleSendException(connId, ex, false);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception when sending message " + 
          message.getOperation(), ex);
      // Неожиданно было какое-то более существенное исключение
      handleSendException(connId, ex, true);
    }
  }

  /**
   * Only the first failure outside detecting mode notifies listeners and reconnects. Later
   * failures while detecting just reset the pinger, so repeated errors do not reconnect each time.
   * A pinger timeout passes a null connId.
   */
  private void handleSendException(Object connId, 
      Exception ex, boolean isError) {
    resetStatus();
    
    // Если ещё не в режиме детектирования -- переходим в него,
    // уведомляем об изменении статуса и переоткрываем транспорт
    if (!detecting) {
      detecting = true;
      
      // Чтобы не включать стек в логе, в этом месте не нужно лог. exception
      if (!isError)
        logger.severe("Exception sending message to: " + connId + ": " + ex.getMessage());
      // Unexpected exceptions are already logged with their stack by the caller and are reported
      // as "error". IOException and pinger timeouts are reported as "disconnected".
      final String evt = isError ? "error" : "disconnected";
      transport.notifyChanged(new StatusEvent(transport, evt, connId));
      
      // Переоткрытие неисправного транспорта
      final String connIdStr = Utilities.shortConnId(transport.getKey());
      try {
        logger.info("Transport reconnecting " + connIdStr);
        transport.reconnect();
      } catch (ModuleException e) {
        logger.severe("Error reconnecting transport: " + connIdStr + ": " + e);
      }
    }
  }
  
  private void resetStatus() {
    if (pinger != null)
      pinger.reset();
  }

  /**
   * Returns true only if the mode changed. Queued messages stay and are sent once a received
   * message ends detecting mode.
   */
  @Override
  public boolean setDetecting(boolean detect) {
    resetStatus();
    final boolean ret = (detecting != detect);
    detecting = detect;
    // Очередь при детектинге не очищаем! 
    return ret;
  }

  /**
   * Any incoming message counts as a handshake. The event fires once per detecting period, because
   * the flag is cleared first.
   */
  @Override
  public void receivedMessage(Object connId, IncomingMessage message) {
    if (detecting) {
      detecting = false;
      transport.notifyChanged(new StatusEvent(transport, "handshaked", connId));
    }
  }
}
