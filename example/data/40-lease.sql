-- Lease data (ids 3000-3999). Books of org 1 and 2 are in period 2026-12; lease init only for org 1.
-- Contract 3101 is the good one (pushed to ready card 3201, audited financial card 3301); 3102 has a card that
-- is not ready and cards still to create; 3104 is an initialisation contract of org 2 with a rent settle
-- without amortisation period; 3105 has earlier unpushed changes. 3110-3117 are before/after copies held
-- by the change bills. Change bills: 3501 good (leaser), 3502 good audited (leaser), 3503 pushed and
-- effective too late, 3504 earlier unpushed pay-rule change, 3505 pay-rule change with faults, 3506 empty.
INSERT INTO t_fa_payitem (fid, fnumber, fname, faccountingclass) VALUES (3001, 'RENT', 'Rent', 'A');
INSERT INTO t_fa_change_item (fid, fnumber, fname, ftopic, fenable) VALUES
(3011, 'leaser', 'Leaser', 'fa_lease_contract', '1'),
(3012, 'discountrate', 'Discount rate', 'fa_lease_contract', '1'),
(3013, 'payruleentryentity', 'Pay rules', 'fa_lease_contract', '1'),
(3014, 'leaseenddate', 'Lease end date', 'fa_lease_contract', '1'),
(3021, 'originalval', 'Original value', 'fa_card_fin', '1');
INSERT INTO t_fa_change_map (fid, fleasechgitemid, fcardchgitemid, fenable) VALUES (3031, 3013, 3021, '1');
INSERT INTO t_fa_change_type (fid, fnumber) VALUES (3041, 'CT01');
INSERT INTO t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) VALUES (3042, 3041, 1, 3021);
INSERT INTO t_fa_lease_init (fid, forgid, fenable, fstatus, fcurperiodid) VALUES (3051, 1, '1', 'C', 202612);
INSERT INTO t_fa_sysparam (fid, forgid, fkey, fvalue) VALUES (3061, 1, 'interest_amortize_schema', 'B');
INSERT INTO t_fa_lease_contract (fid, fnumber, fname, fmasterid, forgid, fbizstatus, frentsettlestatus, fsourcetype,
  ftransitionplan, fisexempt, fassetqtycreate, fleaser, fleasetermstartdate, fleaseenddate, finitconfirmdate,
  fsysswitchdate, fdiscountrate, fleaseliab, fleaseassets, fdepremonths) VALUES
(3101, 'LC001', 'Office lease', 3101, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord A', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3102, 'LC002', 'Store lease', 3102, 1, 'A', 'B', 'A', 'B', '0', 1, 'Landlord B', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 0, 0, 36),
(3104, 'LC004', 'Branch lease', 3104, 2, 'A', 'B', 'B', 'B', '0', 0, 'Landlord C', '2025-01-01 00:00:00', '2027-12-31 00:00:00', '2025-06-01 00:00:00', '2026-06-01 00:00:00', 5, 0, 0, 36),
(3105, 'LC005', 'Depot lease', 3105, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord D', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3110, 'LC001', 'Office lease', 3101, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord A', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3111, 'LC001', 'Office lease', 3101, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord E', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3112, 'LC001', 'Office lease', 3101, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord F', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3113, 'LC001', 'Office lease', 3101, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord A', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3115, 'LC005', 'Depot lease', 3105, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord D', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3116, 'LC005', 'Depot lease', 3105, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord G', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 33200.27, 33200.27, 36),
(3117, 'LC005', 'Depot lease', 3105, 1, 'A', 'B', 'A', 'B', '0', 0, 'Landlord D', '2026-01-01 00:00:00', '2028-12-31 00:00:00', '2026-01-01 00:00:00', NULL, 6, 35346.77, 35346.77, 36);
-- pay rules: quarterly rent of 3000 paid at the start of each quarter; 3113 raises it to 3300 from 2026-07, 3117 from 2027-01
INSERT INTO t_fa_lease_payrule (fentryid, fid, fseq, fpayitemid, fstartdate, fenddate, ffrequency, famount, fpaypoint, frelativepaydate) VALUES
(3121, 3101, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3122, 3102, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3123, 3104, 1, 3001, '2025-01-01 00:00:00', '2027-12-31 00:00:00', 'B', 3000, 'A', 0),
(3124, 3105, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3125, 3110, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3126, 3111, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3127, 3112, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3128, 3113, 1, 3001, '2026-01-01 00:00:00', '2026-06-30 00:00:00', 'B', 3000, 'A', 0),
(3129, 3113, 2, 3001, '2026-07-01 00:00:00', '2028-12-31 00:00:00', 'B', 3300, 'A', 0),
(3130, 3115, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3131, 3116, 1, 3001, '2026-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3000, 'A', 0),
(3132, 3117, 1, 3001, '2026-01-01 00:00:00', '2026-12-31 00:00:00', 'B', 3000, 'A', 0),
(3133, 3117, 2, 3001, '2027-01-01 00:00:00', '2028-12-31 00:00:00', 'B', 3300, 'A', 0);
-- pay plan of contract 3101: the four quarters of 2026 are paid
INSERT INTO t_fa_lease_payplan (fentryid, fid, fseq, fnumber, fpayitemid, fstartdate, fenddate, fplanpaydate, fplanpayamount, frealpayamount) VALUES
(3141, 3101, 1, '001', 3001, '2026-01-01 00:00:00', '2026-03-31 00:00:00', '2026-01-01 00:00:00', 3000, 3000),
(3142, 3101, 2, '002', 3001, '2026-04-01 00:00:00', '2026-06-30 00:00:00', '2026-04-01 00:00:00', 3000, 3000),
(3143, 3101, 3, '003', 3001, '2026-07-01 00:00:00', '2026-09-30 00:00:00', '2026-07-01 00:00:00', 3000, 3000),
(3144, 3101, 4, '004', 3001, '2026-10-01 00:00:00', '2026-12-31 00:00:00', '2026-10-01 00:00:00', 3000, 3000),
(3145, 3101, 5, '005', 3001, '2027-01-01 00:00:00', '2027-03-31 00:00:00', '2027-01-01 00:00:00', 3000, 0),
(3146, 3101, 6, '006', 3001, '2027-04-01 00:00:00', '2027-06-30 00:00:00', '2027-04-01 00:00:00', 3000, 0),
(3147, 3101, 7, '007', 3001, '2027-07-01 00:00:00', '2027-09-30 00:00:00', '2027-07-01 00:00:00', 3000, 0),
(3148, 3101, 8, '008', 3001, '2027-10-01 00:00:00', '2027-12-31 00:00:00', '2027-10-01 00:00:00', 3000, 0),
(3149, 3101, 9, '009', 3001, '2028-01-01 00:00:00', '2028-03-31 00:00:00', '2028-01-01 00:00:00', 3000, 0),
(3150, 3101, 10, '010', 3001, '2028-04-01 00:00:00', '2028-06-30 00:00:00', '2028-04-01 00:00:00', 3000, 0),
(3151, 3101, 11, '011', 3001, '2028-07-01 00:00:00', '2028-09-30 00:00:00', '2028-07-01 00:00:00', 3000, 0),
(3152, 3101, 12, '012', 3001, '2028-10-01 00:00:00', '2028-12-31 00:00:00', '2028-10-01 00:00:00', 3000, 0);
-- cards pushed from the contracts, and the bill links
INSERT INTO t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetcatid, fassetname, fisbak, fsrcbillid, fbillstatus, fbizstatus) VALUES
(3201, 'LR001', 3201, 1, 2, 'Office right of use', '0', 3101, 'C', 'READY'),
(3202, 'LR005', 3202, 1, 2, 'Depot right of use', '0', 3105, 'C', 'READY'),
(3203, 'LR002', 3203, 1, 2, 'Store right of use', '0', 3102, 'C', 'CHG');
INSERT INTO t_fa_card_fin (fid, fnumber, forg, frealcardid, fbillstatus, ffinaccountdate) VALUES
(3301, 'LF001', 1, 3201, 'C', '2026-01-01 00:00:00'),
(3302, 'LF005', 1, 3202, 'C', '2026-01-01 00:00:00');
INSERT INTO t_botp_billtracker (fid, fsbillentity, fsbillid, ftbillentity, ftbillid) VALUES
(3401, 'fa_lease_contract', 3101, 'fa_card_real', 3201),
(3402, 'fa_lease_contract', 3105, 'fa_card_real', 3202),
(3403, 'fa_lease_contract', 3102, 'fa_card_real', 3203),
(3404, 'fa_lease_change_bill', 3503, 'fa_card_change', 3801);
INSERT INTO t_fa_lease_change_bill (fid, fbillno, fbillstatus, fleasecontractid, fbefcontractid, faftcontractid,
  fchangebakcontractid, feffectivedate, famortizationdate, fauditdate) VALUES
(3501, 'CB001', 'A', 3101, 3110, 3111, 3111, '2027-01-01 00:00:00', '2027-01-01 00:00:00', NULL),
(3502, 'CB002', 'C', 3101, 3110, 3112, 3112, '2026-12-15 00:00:00', '2026-12-15 00:00:00', '2026-12-10 00:00:00'),
(3503, 'CB003', 'C', 3105, 3115, 3116, 3116, '2027-03-01 00:00:00', '2027-03-01 00:00:00', '2026-12-20 00:00:00'),
(3504, 'CB004', 'C', 3105, 3115, 3117, 3117, '2027-01-01 00:00:00', '2027-01-01 00:00:00', '2026-12-05 00:00:00'),
(3505, 'CB005', 'A', 3101, 3110, 3113, 3113, '2026-11-15 00:00:00', '2026-11-15 00:00:00', NULL),
(3506, '', 'A', 3101, 3110, 3111, 3111, '2026-01-01 00:00:00', '2026-01-01 00:00:00', NULL);
INSERT INTO t_fa_lease_chgbill_item (fentryid, fid, fseq, fbasedataid) VALUES
(3511, 3501, 1, 3011), (3512, 3502, 1, 3011), (3513, 3503, 1, 3011), (3514, 3504, 1, 3013), (3515, 3505, 1, 3013);
-- rent settles (3602 has a voucher; 3603 has no amortisation period) and interest details
INSERT INTO t_fa_lease_rent_settle (fid, fleasecontractid, fsettledate, famortizationperiodid) VALUES
(3601, 3101, '2026-11-30 00:00:00', 202611),
(3602, 3101, '2026-12-31 00:00:00', 202612),
(3603, 3104, '2026-06-30 00:00:00', 0);
INSERT INTO t_fa_billvoucher (fid, fbillid, fentity, fvoucherid) VALUES (3611, 3602, 'fa_lease_rent_settle', 3612);
INSERT INTO t_fa_interest_detail (fid, fleasecontractid) VALUES (3701, 3101);
INSERT INTO t_fa_interest_detailentry (fentryid, fid, fseq, famortizationperiodid) VALUES (3702, 3701, 1, 202612);
