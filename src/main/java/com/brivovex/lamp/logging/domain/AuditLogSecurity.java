package com.brivovex.lamp.logging.domain;

import lombok.Builder;
import lombok.Data;

/**
 * Every field is a String, so enum values and counts are stored in their text form, such as a Type
 * or Event name.
 */
@Data
@Builder
public class AuditLogSecurity {
    /*Audit type (AUTH, ACCESS, etc)*/
    private String type;

    /*Audit Event (PASS, IPIN 등)*/
    private String event;

    /*Audit 접근 Target (Url)*/
    private String target;

    /*2 명 이상 조회(또는 다운로드)시 조회 수(다운로드 수)*/
    private String multiTargetCount;

    /*2 명 이상 조회(또는 다운로드)시 상세 내역 목록 (고객번호){separate}(고객번호) */
    private String multiTarget;

    /*Audit 처리 Req Message*/
    private String detail;

    /*Audit 처리 결과 Res Byte*/
    private String reason;

    /*업무건 중 열람한 고객정보가 다른 사람인 회원 부정사용 방지 Hash */
    private String readOther;

    /*무결성, 부인방지, 사용사실 확인용, 개인정보 항목별 세분화된 단위 수집*/
    private String personalInfoList;
}
