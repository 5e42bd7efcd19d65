<p>您好：</p>
<p>截至 ${time}，【${companyName}】在统计周期内累计开票失败 ${failedNum}，已达到预警值 ${maxConf}。</p>
#if(top1FailedMsg)
<p>主要失败原因：${top1FailedMsg}</p>
#end
<p>失败订单明细见附件，请及时处理。</p>
