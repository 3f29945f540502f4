/*
 * Keeps one Bluetooth LE GATT session to a lock board and carries hex command frames and replies
 * over one serial characteristic. initBluetooth must run first, since connect returns false
 * without an adapter. connect opens the session, and BoardGattCallback then drives
 * findSerialCharacteristics and handleReceivedData. Outgoing commands are framed, transformed
 * twice and split into 40-character chunks in sendCommand, then written one by one through
 * commandHandler (BoardMessageHandler). Incoming packets are joined into frames, decrypted and
 * posted to replyHandler. Package-private fields hold the state that the two helper classes read
 * and write.
 */
package com.dh.bluelock.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dh.bluelock.object.FixedByteBuffer;
import com.dh.bluelock.util.Constants2;
import com.dh.bluelock.util.CryptoUtil;
import com.dh.bluelock.util.LockFrameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothBoardService extends Service {

    static final String TAG = BluetoothBoardService.class.getSimpleName();

    BluetoothAdapter bluetoothAdapter; // 系统蓝牙适配器
    String deviceAddress; // 远端蓝牙设备地址
    BluetoothGatt gatt; // 远端蓝牙设备的GATT会话
    BluetoothGattCharacteristic txCharacteristic; // 发送特征
    BluetoothGattCharacteristic rxCharacteristic; // 接收特征
    /**
     * Both txCharacteristic and rxCharacteristic are looked up by this UUID, and
     * enableNotifications writes the client configuration descriptor for it.
     */
    public static final UUID serialUuid = UUID.fromString(Constants2.SERIAL_UUID);
    public static final UUID heartRateUuid = UUID.fromString(Constants2.HEART_RATE_UUID);
    /**
     * BoardGattCallback writes this on every connection change, and sendCommand and
     * BoardMessageHandler only send while it equals STATE_CONNECTED.
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED; // 当前连接状态
    /**
     * This is set when the connection comes up, and findSerialCharacteristics subtracts it to time
     * service discovery.
     */
    long connectStartTime; // 开始连接时间
    private BluetoothManager bluetoothManager;

    // 解析帧头时最多格式化的字节数
    private static final int MAX_RECEIVED_BUFFER_LENGTH = 30;
    /**
     * Holds commands that arrive before the serial characteristic is found. flushPendingCommands
     * schedules and empties them, and every connect call discards them.
     */
    private List<String> pendingCommands; // 保存预发送的指令
    /**
     * This is non-null only while a frame announced by a 55AA header is longer than the packet
     * that carried it. Later packets are appended until the frame is full.
     */
    FixedByteBuffer frameBuffer; // 分包帧缓冲
    private final BluetoothGattCallback gattCallback = new BoardGattCallback(this);
    private final IBinder binder = new BoardServiceBinder(this);
    // 处理回调消息的Handler
    Handler replyHandler;
    // 发送消息处理Handler
    Handler commandHandler;

    /**
     * 服务绑定
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance, and onUnbind closes the GATT session.
        return binder;
    }

    /**
     * 服务解绑
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. close() is invoked when the UI is
        // disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * 创建服务
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because connect and sendCommand both use the list without a null check.
        pendingCommands = new ArrayList<String>();
        // 用于处理发往命令底板的消息
        commandHandler = new BoardMessageHandler(this);
        // 用于处理数据并返回给所绑定组件的消息
        replyHandler = new ReplyHandler(this);
    }

    /**
     * 根据需求建立对应远程gatt会话的通知设置
     * 
     * @param characteristic
     */
    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        // Nothing is enabled without an adapter or session. The descriptor write only happens for
        // the heart-rate and serial UUIDs, so other characteristics get local notification only.
        if (bluetoothAdapter == null || gatt == null)
            return;
        gatt.setCharacteristicNotification(characteristic, true);

        // 设置通知
        if (heartRateUuid.equals(characteristic.getUuid())) {
            /**
             * 会话中修改特征 <br>
             * After setting the Characteristic Notification, write it out to the descriptor.
             */
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID
                    .fromString(Constants2.DESCRIPTOR_UUID));
            // enable notification locally
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // enable notification remotely
            gatt.writeDescriptor(clientConfig);
        }

        if (serialUuid.equals(characteristic.getUuid())) {
            /**
             * 会话中修改特征 <br>
             * After setting the Characteristic Notification, write it out to the descriptor.
             */
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID
                    .fromString(Constants2.DESCRIPTOR_UUID));
            // enable notification locally
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // enable notification remotely
            gatt.writeDescriptor(clientConfig);
        }
    }

    /**
     * 处理特征上收到的数据
     * 
     * @param characteristic
     */
    void handleReceivedData(BluetoothGattCharacteristic characteristic) {
        // Bit 0 of the characteristic properties chooses a 16-bit or an 8-bit reading, which is
        // taken at offset 1 of the value.
        if (heartRateUuid.equals(characteristic.getUuid())) {
            int flag = characteristic.getProperties();
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                LockFrameUtil.initialize();
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                LockFrameUtil.initialize();
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            String display = String.format("Received heart rate: %d", heartRate);
            LockFrameUtil.initialize();
        } else {
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            final StringBuilder sb = new StringBuilder(data.length);
            for (byte byteChar : data)
                sb.append(String.format("%02X ", byteChar));
            String gbk = sb.toString();
            String rs = "receive data from charactersitic: " + gbk;
            LockFrameUtil.initialize();

            if (data != null && data.length > 0) {
                // 最多取前MAX_RECEIVED_BUFFER_LENGTH个字节格式化
                final int bufferLength = data.length > MAX_RECEIVED_BUFFER_LENGTH ? MAX_RECEIVED_BUFFER_LENGTH : data.length;
                final StringBuilder stringBuilder = new StringBuilder(bufferLength);
                int lengthFlag = 0;
                for (byte byteChar : data) {
                    stringBuilder.append(String.format("%02X ", byteChar));

                    lengthFlag++;
                    if (lengthFlag >= bufferLength)
                        break;
                }
                // 底板实际收集到的数据
                String sampledValue = stringBuilder.toString();

                LockFrameUtil.getStatusByte(sampledValue);
                // 是否为帧头
                String headstr = LockFrameUtil.getHeaderBytes(sampledValue);
                // A packet whose hex starts with 55AA opens a new frame. Any other packet is
                // treated as a continuation of frameBuffer.
                if ("55AA".equals(headstr)) {
                    // 获取长度
                    int contentLength = data.length;
                    // The expected frame size is the length field plus 3 header bytes. Example: a
                    // length of 30 gives 33 bytes. A 20-byte first packet is smaller, so a 33-byte
                    // buffer is seeded with those 20 bytes and the method waits for the remaining
                    // 13.
                    int actureLength = LockFrameUtil.getLengthByte(sampledValue) + 3;
                    String rs1 = "contentLength: " + contentLength + "actureLength: " + actureLength;
                    LockFrameUtil.initialize();
                    // 创建帧缓冲
                    if (actureLength > contentLength) {
                        frameBuffer = new FixedByteBuffer(actureLength, data);
                        String rs2 = "frame size:" + frameBuffer.getCapacity() + " frame current size: "
                                + frameBuffer.getPosition();
                        LockFrameUtil.initialize();

                        LockFrameUtil.initialize();

                        return;
                    }
                    // 直接返回结果
                    // 组装完整数据包
                    String completeValue = LockFrameUtil.firstThreeBytesToHex(data);
                    // 解密帧内容
                    String content = CryptoUtil.decryptFrame(data, data.length - 3);
                    completeValue = completeValue + "" + content;

                    String point2 = "receive decrypt data: " + completeValue;
                    LockFrameUtil.initialize();

                    // Delivered as what 3, the code that dispatchMessage broadcasts as dataArrive.
                    final Message message = replyHandler.obtainMessage(3);
                    message.obj = completeValue;
                    message.sendToTarget();
                } else {
                    // 判断复制包缓冲是否为空
                    if (frameBuffer != null) {
                        frameBuffer.write(data);
                        // 如果满了,需要得到包,并将缓冲置空
                        if (frameBuffer.isFull()) {
                            // 得到完整满的帧
                            byte[] frame = frameBuffer.getData();

                            // 组装完整数据包
                            String completeValue = LockFrameUtil.firstThreeBytesToHex(frame);
                            // 解密帧内容
                            String content = CryptoUtil.decryptFrame(frame, frame.length - 3);
                            completeValue = completeValue + "" + content;

                            String point2 = "receive decrypt data: " + completeValue;
                            LockFrameUtil.initialize();

                            final Message message = replyHandler.obtainMessage(3);
                            message.obj = completeValue;
                            message.sendToTarget();
                            // 清空帧缓冲
                            frameBuffer = null;
                        }
                    }

                }
            }
        }
    }

    /**
     * 消息广播传递
     * 
     * @param event 广播事件ID
     * @param extra 广播类型
     * @param payload 广播负载
     */
    private void broadcast(String event, String extra, String payload) {
        // Receivers get the event as the intent action, with the dataType and dataArg1 extras.
        final Intent intent = new Intent(event);
        intent.putExtra("dataType", extra);
        intent.putExtra("dataArg1", payload);
        sendBroadcast(intent);
    }

    /**
     * 负责寻找串口对应的读写特征
     */
    final void findSerialCharacteristics() {
        // Returns at once when both characteristics are known, so the repeated calls from the
        // callbacks do no extra work.
        if (txCharacteristic != null && rxCharacteristic != null)
            return;

        List<BluetoothGattService> gattServices = gatt == null ? null : gatt.getServices();

        BluetoothGattService hm10Service = null;
        // 寻找对应服务HM 10
        for (BluetoothGattService gattService : gattServices) {
            final String serviceUuidStr = gattService.getUuid().toString();
            // Services are matched by the name Constants2 maps their UUID string to, and the first
            // one named HM 10 Serial is used.
            if (!Constants2.valueOrDefault(serviceUuidStr, "unknown service").equals("HM 10 Serial"))
                continue;
            hm10Service = gattService;
            break;
        }

        // When the service is missing, a what 12 message is armed 2 s ahead and rediscovery
        // starts. BoardMessageHandler keeps re-arming it until both characteristics exist, and
        // removeMessages keeps only one timer pending.
        if (hm10Service == null) {
            // 未找到服务时重新搜索
            if (gatt != null) {
                commandHandler.removeMessages(12);
                commandHandler.sendEmptyMessageDelayed(12, 2000);
                gatt.discoverServices();
            }
            return;
        }
        // 查找对应的serail特征
        txCharacteristic = hm10Service.getCharacteristic(serialUuid);
        // Both fields end up holding the same characteristic, because both are fetched by
        // serialUuid.
        rxCharacteristic = hm10Service.getCharacteristic(serialUuid);

        // Failure is reported to bound components as what 4 with "0", the code that
        // dispatchMessage broadcasts as serviceAction.
        if ((txCharacteristic == null || rxCharacteristic == null) && gatt != null) {
            commandHandler.removeMessages(12);
            commandHandler.sendEmptyMessageDelayed(12, 2000);
            gatt.discoverServices();

            final Message msg = new Message();
            msg.what = 4;
            msg.obj = "0";
            replyHandler.sendMessage(msg);
            return;
        }
        // Notifications are enabled before queued commands are scheduled, so replies to them can
        // arrive. The commands themselves go out at least 200 ms later.
        if (rxCharacteristic != null) {
            final long now = System.currentTimeMillis();
            String rs = "discover spent time: " + (now - connectStartTime);
            LockFrameUtil.initialize();
            // 发现可用的特征即使能notification(以便获取数据)
            enableNotifications(rxCharacteristic);

            // 将pending指令发送出去
            flushPendingCommands();
        }

        // Success is reported as what 4 with "1".
        final Message msg = new Message();
        msg.what = 4;
        msg.obj = "1";
        replyHandler.sendMessage(msg);

        // ==============配置特征===============
        LockFrameUtil.initialize();

        enableNotifications(rxCharacteristic);

    }

    /**
     * 刷送连接中的指令
     */
    private void flushPendingCommands() {
        // Example: with a 50-character command followed by a 30-character one, 40 characters go at
        // 200 ms, the other 10 at 300 ms, and the second command at 400 ms. A remainder longer
        // than 40 characters is still sent as a single second chunk.
        for (int i = 0; i < pendingCommands.size(); i++) {
            String cmd = pendingCommands.get(i);
            // Commands over 40 hex characters, that is 20 bytes, are sent as two chunks; the
            // second chunk is sent 100 ms after the first, before the next command's.
            if (cmd.length() > 40) {
                String coreStr1 = cmd.substring(0, 40);
                String coreStr2 = cmd.substring(40, cmd.length());
                Message msg = commandHandler.obtainMessage(5);
                msg.obj = coreStr1;
                commandHandler.sendMessageDelayed(msg, (i + 1) * 200);

                msg = commandHandler.obtainMessage(5);
                msg.obj = coreStr2;
                commandHandler.sendMessageDelayed(msg, (i + 1) * 200 + 100);
            } else {
                Message msg = commandHandler.obtainMessage(5);
                msg.obj = cmd;
                commandHandler.sendMessageDelayed(msg, (i + 1) * 200);
            }
        }
        // Emptied right after scheduling, so a later flush does not resend these commands.
        pendingCommands.clear();
    }

    /**
     * 底板消息分发
     * 
     * @param dataType 消息类型
     * @param datas 数据/命令字符串
     */
    public final void dispatchMessage(int dataType, String datas) {
        // The int codes match the what values posted to replyHandler here and in
        // BoardGattCallback: 3 for data, 4 for service discovery and 1 for connection state. Other
        // codes are ignored.
        switch (dataType) {
            case 3:
                // The status byte read from the decrypted hex becomes the dataType extra.
                broadcast("dataArrive", LockFrameUtil.getStatusByte(datas), datas);
                break;
            case 4:
                broadcast("serviceAction", null, datas);
                break;
            case 1:
                // Throws NumberFormatException if datas is not an integer. BoardGattCallback sends
                // connectionState as decimal text.
                final int deviceStatus = Integer.parseInt(datas);
                broadcast("connDevice", null, "" + deviceStatus);

                Log.e(TAG, "=========== DATA_TYPE_DEVICE_STATUS " + datas);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化系统蓝牙
     * 
     * @return 是否成功初始化蓝牙
     */
    public final boolean initBluetooth() {
        // The manager is fetched once and cached, but the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }

        // This only asks the user to turn Bluetooth on, and the method still returns true without
        // waiting for the answer. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
        // Service context.
        if (!bluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableBtIntent);
        }
        return bluetoothAdapter != null;
    }

    /**
     * 连接远端蓝牙设备(主设备侧)
     * 
     * @param address
     * @return
     */
    public final boolean connect(final String address) {
        // 清空预发送指令列表
        pendingCommands.clear();

        String rs = "*********connect new Addr: " + address + " oldAddr: " + deviceAddress;
        LockFrameUtil.initialize();

        // Pending commands were already cleared above, so a call that fails here still drops them.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {

            // A call with the same address and an existing session reuses it via gatt.connect().
            // close() sets both deviceAddress and gatt to null, so after a disconnect this path is
            // skipped and a new session is created.
            if (gatt.connect()) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }

            return false;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            return false;
        }

        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter
        // to false. 返回值是一个BluetoothGatt会话
        gatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // The address is recorded only after connectGatt. The state stays connecting until
        // BoardGattCallback reports the outcome.
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * 断开连接
     */
    public final void disconnect() {
        String rs = "*********disconnect addr: " + deviceAddress;
        LockFrameUtil.initialize();

        // gatt.disconnect() only requests the disconnect. The session is closed later in
        // BoardGattCallback when STATE_DISCONNECTED arrives.
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        LockFrameUtil.initialize();
        gatt.disconnect();
    }

    /**
     * 发送控制指令
     * 
     * @param cmdstr
     */
    public final void sendCommand(final String cmdstr) {
        String rs = "send org cmd: " + cmdstr;
        LockFrameUtil.initialize();
        // When not connected, the command is not queued: it only triggers connect, which clears
        // pendingCommands. After close() deviceAddress is null, so that connect returns false.
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            // 尝试重新连接
            connect(deviceAddress);
        } else {
            if (txCharacteristic == null) {
                findSerialCharacteristics();
            }
            // If the lookup failed, rediscovery starts and the command waits in pendingCommands
            // until findSerialCharacteristics flushes it.
            if (txCharacteristic == null) {
                gatt.discoverServices();
            }

            if (txCharacteristic == null) {
                pendingCommands.add(cmdstr);
            } else {
                // cmdstr must hold at least 6 hex characters, which are the 3-byte header,
                // followed by the body.
                String headStr = cmdstr.substring(0, 6);
                String bodyStr = cmdstr.substring(6, cmdstr.length());
                // 进行第一轮加密
                bodyStr = CryptoUtil.transformString(bodyStr);

                // 获取并设置长度
                String lengthByte = LockFrameUtil.toPaddedHex(bodyStr.length() / 2, 2);
                // The header keeps its first 2 bytes and gets a length byte equal to the byte
                // count of the transformed body. For example, a 20-character body gives 10.
                headStr = headStr.substring(0, 4) + lengthByte;

                // 计算校验值
                String cmdbody = lengthByte + bodyStr.substring(0, bodyStr.length() - 2);
                // The checksum covers the length byte and the body without its last byte. In the
                // sent frame, that last byte is replaced by the checksum.
                String checksum = LockFrameUtil.checksum(cmdbody);

                // 合并校验信息
                String sendcmd = headStr + bodyStr.substring(0, bodyStr.length() - 2) + checksum;
                // 进行第二轮加密
                sendcmd = sendcmd.substring(0, 6)
                        + LockFrameUtil.bytesToHex(CryptoUtil.transformHex(sendcmd.substring(6, sendcmd.length())));

                // 发送出去
                if (sendcmd.length() > 40) {
                    // A frame longer than 40 hex characters (20 bytes) is split once: the first
                    // part is sent at 100 ms and the rest at 200 ms. Unlike in
                    // flushPendingCommands, these delays do not grow with a command index.
                    String coreStr1 = sendcmd.substring(0, 40);
                    String coreStr2 = sendcmd.substring(40, sendcmd.length());
                    Message msg = commandHandler.obtainMessage(5);
                    msg.obj = coreStr1;
                    commandHandler.sendMessageDelayed(msg, 100);

                    msg = commandHandler.obtainMessage(5);
                    msg.obj = coreStr2;
                    commandHandler.sendMessageDelayed(msg, 200);
                } else {
                    Message msg = commandHandler.obtainMessage(5);
                    msg.obj = sendcmd;
                    commandHandler.sendMessageDelayed(msg, 100);
                }

            }
        }

    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released
     * properly.
     */
    public final void close() {
        LockFrameUtil.initialize();
        if (gatt != null) {
            String rs = "*********close addr: " + gatt.getDevice().getAddress();
            LockFrameUtil.initialize();
            // deviceAddress is cleared along with the session, so the next connect builds a new
            // GATT connection instead of reusing this one.
            deviceAddress = null;
            gatt.close();
            gatt = null;
        }
    }

    public final int getConnectionState() {
        return connectionState;
    }

}
