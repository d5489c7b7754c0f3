package com.taldazo.alumni.bjungang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.taldazo.alumni.andokdcapp.MainActivity;

/**
 * Picks the auth number out of SMS from one sender and hands it to MainActivity.
 */
public class MySMSReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i ("onReceive", "무언가 왔습니다!");

		String action = intent.getAction();

		if( action.equals ("android.provider.Telephony.SMS_RECEIVED") )
		{
			Bundle bundle = intent.getExtras();

			// 가져온 번들 객체가 있으면
			if( bundle != null )
			{
				// Each element is one PDU; a long SMS arrives split across several.
				Object pdusObjs[] = (Object[]) bundle.get ("pdus");
				if( pdusObjs != null )
				{
					// 2. SmsMessage 객체 생성 및 데이터 가져오기
					//    SMS 메시지는 간혹 쪼개져서 오기도 함.
					//    => 따라서, SMS 메시지를 처리할 때는
					//       꼭 가져온 데이터만큼 반복해서 처리해야 함.
					// Only an auth message is kept from the apps after this one.
					boolean isAuthMessage = false;
					for( Object obj : pdusObjs )
					{
						// DeprecationWarning 때문에 별도의 메소드로 빼서 처리
						SmsMessage curMsg = this.getIncomingMessage (obj, bundle);

						String curPhoneNumber = curMsg.getDisplayOriginatingAddress ();
						String curMessageBody = curMsg.getDisplayMessageBody ();

						Log.i ("senderNo", curPhoneNumber);
						Log.i ("message", curMessageBody + "");

						// [Web발신] 접두어 제거
						if( curMessageBody != null )
							curMessageBody = curMessageBody.replace ("[Web발신]", "");

						// "회원님의 인증 번호는" - SMS 인증 문자 왔을때만 작동
						if( curMessageBody != null )
						{
							// Only this sender with this phrase is treated as an auth message.
							if( curPhoneNumber.equals ("025550100") && curMessageBody.contains ("회원님의 인증 번호는") )
							{
								isAuthMessage = true;
								int startIndex = curMessageBody.indexOf ("[");
								int endIndex = curMessageBody.indexOf ("]");

								// "회원님의 인증 번호는 [123456]" gives "123456"; a "[" at index 0 counts too.
								if( startIndex >= 0 && endIndex > 0 )
								{
									String authNum = curMessageBody.substring (startIndex + 1, endIndex);
									Log.i ("authNumber", authNum);

									// 메인엑티비티를 호출한다.
									if( MainActivity.mainActivity != null )
										MainActivity.mainActivity.insertAuthNum (authNum);
								}
							}
						}
					}
					// 3. 브로드캐스트(Broadcast)
					//    특정한 조건을 충족하는 모든 대상에게 데이터를 전달하는 것.
					//    => 브로드 캐스트 데이터를 특정 대상이 가로채서 처리하게 되면
					//       나머지에게는 전달이 안된다!!
					//       ex. 대상이 10명인데, 1명이 가로채서 처리하면
					//           나머지 9명에게는 전달되지 않는다.
					//       만약 설치된 모든 대상에게 전달하려면
					//       가로채서 처리하면 안된다!!
					if( isAuthMessage )
						this.abortBroadcast ();
				}
			}
		}
	}

	// 아래는 android marshmallow(v6.0) 이상 버전 대응되지 않는 부분 처리 code
	@SuppressWarnings("deprecation")
	private SmsMessage getIncomingMessage(Object o, Bundle bundle)
	{
		SmsMessage curMsg;

		// SDK 23 버전 이상
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			Log.i("onReceive", "마시멜로 버전 이상!");
			// From API 23 the "format" extra tells createFromPdu how to decode the PDU.
			String strFormat = bundle.getString("format");
			curMsg = SmsMessage.createFromPdu( (byte[]) o, strFormat );
		}
		else    // SDK 23 버전 미만
		{
			Log.i("onReceive", "마시멜로 버전 이하!");
			curMsg = SmsMessage.createFromPdu( (byte[]) o );
		}
		return curMsg;
	}
}
